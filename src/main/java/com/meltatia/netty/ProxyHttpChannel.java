package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Version;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Admin HTTP server that also works as an HTTP forward proxy: a request whose target is an
 * absolute http URI is relayed to that host, with an X-Forwarded-For header that carries the
 * client's address. Any other request is served as AdminHttpChannel serves it.
 */
public class ProxyHttpChannel extends AdminHttpChannel {

	/**
	 * Netty's artifact versions, looked up once per channel object and passed to each handler it
	 * builds.
	 */
	private final Map<String, Version> nettyVersion = Version.identify();

	public ProxyHttpChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry, HealthCheckRegistry healthCheckRegistry, int port) {
		super(props, meterRegistry, healthCheckRegistry, port);
	}

	@Override
	protected HttpChannelInitializer channelInitializer() {
		return new HttpChannelInitializer() {
			@Override
			protected void configurePipeline(ChannelPipeline pipeline) {
				// Each call builds a fresh handler with its own ObjectMapper, sharing the
				// channel's properties, registries and version map.
				pipeline.addLast(new ProxyRequestHandler(props, meterRegistry, healthCheckRegistry, new ObjectMapper(), nettyVersion));
			}
		};
	}

	/**
	 * Relays absolute http requests on the connection's own event loop.
	 */
	public static class ProxyRequestHandler extends HttpFullRequestHandler {

		protected ProxyRequestHandler(
				ApplicationProperties props,
				CompositeMeterRegistry meterRegistry,
				HealthCheckRegistry healthCheckRegistry,
				ObjectMapper mapper,
				Map<String, Version> nettyVersion) {
			super(props, meterRegistry, healthCheckRegistry, mapper, nettyVersion);
		}

		@Override
		protected boolean handleOther(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
			// Only absolute http URIs are relayed; origin-form paths such as /v1/version and https
			// targets fall through to the admin routes.
			if (!StringUtils.startsWith(req.uri(), "http://")) {
				return super.handleOther(ctx, req);
			}
			URI target;
			try {
				target = new URI(req.uri());
			} catch (URISyntaxException err) {
				// The request goes no further on this path, so it is released here before the
				// syntax error is thrown.
				ReferenceCountUtil.release(req);
				throw err;
			}
			// The request itself is relayed: writing it releases it, and so does a failed connect.
			String path = StringUtils.defaultIfEmpty(target.getRawPath(), "/");
			req.setUri(Objects.isNull(target.getRawQuery()) ? path : path + "?" + target.getRawQuery());
			// The cast holds for TCP connections; add appends, so a header already present keeps
			// its value and gains this one as well.
			req.headers().add("X-Forwarded-For", ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress());

			// Sharing the inbound connection's event loop makes the client callbacks run on the
			// same thread as this handler, so they can write to ctx directly.
			Bootstrap client = new Bootstrap()
					.group(ctx.channel().eventLoop())
					.channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<Channel>() {
						@Override
						protected void initChannel(Channel ch) {
							ch.pipeline().addLast(new HttpClientCodec());
							// Aggregates the target's reply up to HTTP_REQUEST_MAX_SIZE, 1 MiB by
							// default.
							ch.pipeline().addLast(new HttpObjectAggregator(props.HTTP_REQUEST_MAX_SIZE.get()));
							// autoRelease is false because the response is passed on to the client
							// write, which takes it over.
							ch.pipeline().addLast(new SimpleChannelInboundHandler<FullHttpResponse>(false) {
								@Override
								protected void channelRead0(ChannelHandlerContext targetCtx, FullHttpResponse resp) {
									// Only the first full response is relayed: the target
									// connection is closed at once and the client connection once
									// the write completes.
									targetCtx.close();
									ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
								}
								@Override
								public void exceptionCaught(ChannelHandlerContext targetCtx, Throwable cause) throws Exception {
									// A failure on the target side closes that connection and is
									// reported through this handler's exceptionCaught on the
									// client's context.
									targetCtx.close();
									ProxyRequestHandler.this.exceptionCaught(ctx, cause);
								}
							});
						}
					});
			// URI.getPort gives -1 when the URI names no port, so http's default 80 is used.
			int port = target.getPort() == -1 ? 80 : target.getPort();
			client.connect(target.getHost(), port).addListener((ChannelFutureListener) connect -> {
				if (connect.isSuccess()) {
					// A failed write is fired into the target pipeline, where the exceptionCaught
					// above reports it.
					connect.channel().writeAndFlush(req).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
				} else {
					// No write has taken the request on this path, so it is released here.
					ReferenceCountUtil.release(req);
					exceptionCaught(ctx, connect.cause());
				}
			});
			// Returns before any reply arrives; the response reaches the client later through the
			// listeners above.
			return true;
		}
	}
}
