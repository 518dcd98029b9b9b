/*
 * Serves a set of administrative HTTP endpoints over Netty, on top of the server lifecycle in
 * NettyChannel. configure adds a per-connection initializer that builds the pipeline: wire logging
 * in dev mode, TLS when an SSLContext is set, HTTP decoding, decompression and aggregation into
 * full requests, response encoding and compression, and finally the request handler. The handler
 * answers GET requests on exact paths for version, thread dump, health checks, Prometheus metrics
 * and external IP, building each response with HttpUtil. The channel holds the meter registry, the
 * health check registry and the Netty version map, and hands all three to every handler it
 * creates.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckFilter;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.boot.AbstractHealtchCheck;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Version;

import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminHttpChannel extends NettyChannel {

	public static final String VERSION_PATH = "/v1/version";
	public static final String THREAD_DUMP_PATH = "/v1/thread_dump";
	public static final String HEALTH_CHECK_PATH = "/v1/health_check";
	public static final String METRICS_PATH = "/v1/metrics";
	public static final String IP_PATH = "/v1/ip";

	protected final CompositeMeterRegistry meterRegistry;
	protected final HealthCheckRegistry healthCheckRegistry;
	/**
	 * Netty component versions are identified once per channel instance and reused for every
	 * response header.
	 */
	private final Map<String, Version> nettyVersion = Version.identify();
	/**
	 * Read each time a connection is initialised, so it must be set before start for the first
	 * connections to use TLS; null means plain HTTP.
	 */
	private SSLContext sslContext;

	public AdminHttpChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry, HealthCheckRegistry healthCheckRegistry, int port) {
		super(props, port);
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
		this.healthCheckRegistry = Objects.requireNonNull(healthCheckRegistry);
	}

	@Override
	public ServerBootstrap configure(ServerBootstrap server) {
		// The parent's bootstrap settings are applied first, then every accepted child connection
		// gets its pipeline from a fresh initializer.
		return super.configure(server).childHandler(channelInitializer());
	}
	protected HttpChannelInitializer channelInitializer() {
		return new HttpChannelInitializer();
	}
	public AdminHttpChannel sslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
		return this;
	}

	/**
	 * channel initialiser.
	 */
	public class HttpChannelInitializer extends ChannelInitializer<Channel> {

		@Override
		protected void initChannel(Channel ch) throws Exception {
			ChannelPipeline pipeline = ch.pipeline();
			// The logging handler goes to the very front, ahead of the TLS handler, so in dev mode
			// it logs the raw bytes as they arrive on the socket.
			if (props.isDevMode()) {
				pipeline.addFirst("logging", new LoggingHandler());
			}
			if (Objects.nonNull(sslContext)) {
				// A new engine is made for each connection and put in server mode, because each
				// TLS session needs its own engine state.
				SSLEngine sslEngine = sslContext.createSSLEngine();
				sslEngine.setUseClientMode(false);
				pipeline.addLast(new SslHandler(sslEngine));
			}
			int initialLineMaxSize = props.HTTP_INITIAL_LINE_MAX_SIZE.get();
			int headerMaxSize = props.HTTP_HEADER_MAX_SIZE.get();
			int chunkMaxSize = props.HTTP_CHUNK_MAX_SIZE.get();
			// The limits bound the request line, the headers and each chunk; the aggregator below
			// then joins the chunks into one FullHttpRequest of at most HTTP_REQUEST_MAX_SIZE,
			// which is the message type the handler accepts.
			pipeline.addLast(new HttpRequestDecoder(initialLineMaxSize, headerMaxSize, chunkMaxSize));
			pipeline.addLast(new HttpContentDecompressor());
			pipeline.addLast(new HttpObjectAggregator(props.HTTP_REQUEST_MAX_SIZE.get()));
			pipeline.addLast(new HttpResponseEncoder());
			// Outbound writes travel from the tail towards the head, so a response passes the
			// compressor before the encoder turns it into bytes.
			pipeline.addLast(new HttpContentCompressor());

			// Subclasses override configurePipeline to replace or extend the request handler; it
			// runs only after the codec handlers are in place.
			configurePipeline(pipeline);
		}

		protected void configurePipeline(ChannelPipeline pipeline) {
			// Each connection gets a new handler with its own ObjectMapper, while the registries
			// and the version map are shared.
			pipeline.addLast(new HttpFullRequestHandler(props, meterRegistry, healthCheckRegistry, new ObjectMapper(), nettyVersion));
		}
	}

	/**
	 * data processing handler. It serves: version, thread dump, health check, prometheus metrics and external ip.
	 */
	@ChannelHandler.Sharable
	public static class HttpFullRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

		private static final Logger log = LoggerFactory.getLogger(HttpFullRequestHandler.class);
		protected final ApplicationProperties props;
		protected final CompositeMeterRegistry meterRegistry;
		protected final HealthCheckRegistry healthCheckRegistry;
		protected final ObjectMapper mapper;
		protected final Map<String, Version> nettyVersion;

		protected HttpFullRequestHandler(
				ApplicationProperties props,
				CompositeMeterRegistry meterRegistry,
				HealthCheckRegistry healthCheckRegistry,
				ObjectMapper mapper,
				Map<String, Version> nettyVersion) {
			// Auto-release is off, so the handler owns the request buffer: every branch below
			// releases it, either directly or through forbidden or handleOther.
			super(false);
			this.props = Objects.requireNonNull(props);
			this.meterRegistry = Objects.requireNonNull(meterRegistry);
			this.healthCheckRegistry = Objects.requireNonNull(healthCheckRegistry);
			this.mapper = Objects.requireNonNull(mapper);
			this.nettyVersion = Objects.requireNonNull(nettyVersion);
		}

		@Override
		public void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
			HttpMethod method = req.method();
			String uri = req.uri();
			// Any request that carries an X-Forwarded-For header, as added by a proxy, gets 403 on
			// every path except version.
			boolean forwarded = req.headers().contains("X-Forwarded-For");

			// Paths are compared exactly with the raw URI, so a query string breaks the match: GET
			// /v1/version?x=1 is not served here and ends up in handleOther.
			if (HttpMethod.GET == method && StringUtils.equals(VERSION_PATH, uri)) {
				try {
					DefaultFullHttpResponse version = HttpUtil.version(PlatformUtil.version(props.CLOUD_APP_NAME));
					addVersionHeader(version);
					// Only the version response leaves the connection open; the other endpoints
					// close it once their response has been written.
					ctx.writeAndFlush(version);
				} finally {
					ReferenceCountUtil.release(req);
				}
			} else if (HttpMethod.GET == method && StringUtils.equals(THREAD_DUMP_PATH, uri)) {
				if (forwarded) {
					forbidden(ctx, req);
				} else {
					try {
						DefaultFullHttpResponse threadDump = HttpUtil.threadDump();
						addVersionHeader(threadDump);
						ctx.writeAndFlush(threadDump).addListener(ChannelFutureListener.CLOSE);
					} finally {
						ReferenceCountUtil.release(req);
					}
				}
			} else if (HttpMethod.GET == method && StringUtils.equals(HEALTH_CHECK_PATH, uri)) {
				if (forwarded) {
					forbidden(ctx, req);
				} else {
					try {
						DefaultFullHttpResponse healthcheck = HttpUtil.healthcheck(
								healthCheckRegistry.runHealthChecks(new HealthCheckFilter() {
									@Override
									public boolean matches(String name, HealthCheck healthCheck) {
										if (healthCheck instanceof AbstractHealtchCheck check) {
											return check.isPermanent();
										}
										return true;
									}
								}),
								mapper);
						addVersionHeader(healthcheck);
						ctx.writeAndFlush(healthcheck).addListener(ChannelFutureListener.CLOSE);
					} finally {
						ReferenceCountUtil.release(req);
					}
				}
			} else if (HttpMethod.GET == method && StringUtils.equals(METRICS_PATH, uri)) {
				if (forwarded) {
					forbidden(ctx, req);
				} else {
					try {
						// Starts as 501 Not Implemented and stays that way if the composite holds
						// no Prometheus registry; if it holds several, the last one met in
						// iteration order supplies the scrape.
						DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_IMPLEMENTED);
						for (MeterRegistry registry : meterRegistry.getRegistries()) {
							if (registry instanceof PrometheusMeterRegistry) {
								resp = HttpUtil.metrics((PrometheusMeterRegistry) registry);
							}
						}
						addVersionHeader(resp);
						ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
					} finally {
						ReferenceCountUtil.release(req);
					}
				}
			} else if (HttpMethod.GET == method && StringUtils.equals(IP_PATH, uri)) {
				if (forwarded) {
					forbidden(ctx, req);
				} else {
					try {
						DefaultFullHttpResponse ip = HttpUtil.ip(props);
						addVersionHeader(ip);
						ctx.writeAndFlush(ip).addListener(ChannelFutureListener.CLOSE);
					} finally {
						ReferenceCountUtil.release(req);
					}
				}
			} else if (!handleOther(ctx, req)) {
				// Reached only when handleOther returns false; the request, still unreleased, goes
				// on to the next inbound handler.
				ctx.fireChannelRead(req);
			}
		}
		@Override
		public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
			// Flushes any writes still pending at the end of a read batch.
			ctx.flush();
		}
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			log.error(cause.getMessage(), cause);
			// Any error in the pipeline is logged, answered with a 500 that carries the exception
			// message, and the connection is closed.
			ctx.writeAndFlush(HttpUtil.replyWithInternalServerError(cause)).addListener(ChannelFutureListener.CLOSE);
		}
		protected void forbidden(ChannelHandlerContext ctx, FullHttpRequest req) {
			try {
				DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
				addVersionHeader(resp);
				ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
			} finally {
				ReferenceCountUtil.release(req);
			}
		}
		/**
		 * Fallback for any method or path not matched above: it logs the request at trace level,
		 * answers 404, closes the connection and returns true to show that it consumed and
		 * released the request; an override that returns false has to leave the request unreleased
		 * so it can be passed on.
		 */
		protected boolean handleOther(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
			try {
				ByteBuf buff = req.content();
				log.trace("req={}, buff={}", req, buff);
				DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
				addVersionHeader(response);
				ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
				return true;
			} finally {
				ReferenceCountUtil.release(req);
			}
		}
		/**
		 * adds the netty components versions as a response header. Can be switched off via
		 * {@link ApplicationProperties#NETTY_VERSION_SEND_HTTP_HEADER}
		 *
		 * @see ApplicationProperties#NETTY_VERSION_HTTP_HEADER_NAME
		 */
		protected void addVersionHeader(FullHttpMessage resp) {
			if (props.NETTY_VERSION_SEND_HTTP_HEADER.get()) {
				resp.headers().add(props.NETTY_VERSION_HTTP_HEADER_NAME.get(), nettyVersion);
			}
		}
	}
}
