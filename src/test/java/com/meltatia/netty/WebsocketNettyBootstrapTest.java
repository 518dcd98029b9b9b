/*
 * Boots an AdminHttpChannel whose pipeline also accepts WebSocket connections on /api. The test
 * checks that the version route still answers over plain HTTP and that a text frame from an OkHttp
 * WebSocket client comes back upper-cased. Requests for /api pass from the HTTP handler down to
 * Netty's compression and protocol handlers, which perform the upgrade, and the last handler
 * echoes each text frame in upper case. Lifecycle flags on Foo confirm startup and graceful
 * shutdown.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.boot.MockConfig;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.util.AttributeKey;
import io.netty.util.Version;

import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class WebsocketNettyBootstrapTest {

	@Test
	public void works() throws Throwable {
		int port = PlatformUtil.findAvailableTcpPort();
		// The test assumes CLOUD_APP_PORT resolves to this port, since the channel binds there.
		ApplicationConfig mock = ApplicationConfig.mock(port);
		ApplicationProperties props = new ApplicationProperties(mock.factory());
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
		ApplicationContext ctx = bootstrap.run();
		Foo bean = ctx.getBean(Foo.class);
		try {
			Assertions.assertTrue(bean.postConstructed);

			bean.version(port);
			// The round trip asserts internally and fails the test on a timeout or a wrong reply.
			bean.ws(port);
		} finally {
			bootstrap.shutdown();
		}
		// expect graceful shutdown
		Assertions.assertTrue(bean.preDestroyed);
	}

	/**
	 * Records lifecycle callbacks in two flags and drives HTTP and WebSocket requests against
	 * localhost.
	 */
	public static class Foo implements InitializingBean, DisposableBean {
		private final CloseableHttpClient httpClient;
		private boolean postConstructed;
		private boolean preDestroyed;

		@Inject
		public Foo(CloseableHttpClient httpClient) {
			this.httpClient = Objects.requireNonNull(httpClient);
		}

		@Override
		public void afterPropertiesSet() throws Exception {
			postConstructed = true;
		}
		@Override
		public void destroy() throws Exception {
			preDestroyed = true;
		}

		public String version(int port) throws Exception {
			HttpGet req = new HttpGet();
			req.setURI(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath("/v1/version").build());
			try (CloseableHttpResponse resp = httpClient.execute(req)) {
				return EntityUtils.toString(resp.getEntity());
			}
		}

		public void ws(int port) throws Exception {
			// Released by the first message of either kind; a binary message leaves reply null,
			// and the equality check below then fails.
			CountDownLatch l = new CountDownLatch(1);
			AtomicReference<String> reply = new AtomicReference<>();
			WebSocketListener wsClient = new WebSocketListener() {
				@Override public void onMessage(WebSocket webSocket, ByteString bytes) {
					l.countDown();
				}
				@Override public void onMessage(WebSocket webSocket, String text) {
					reply.set(text);
					l.countDown();
				}
				@Override public void onOpen(WebSocket webSocket, Response response) {
					// The payload is sent only once the handshake has succeeded; the expected
					// answer is its upper-cased form.
					webSocket.send("up");
				}
			};
			OkHttpClient client = new OkHttpClient.Builder().build();

			Request request = new Request.Builder()
					.url(String.format("ws://localhost:%d/api?brandName=one&color=white", port))
					.build();
			client.newWebSocket(request, wsClient);
			Assertions.assertTrue(l.await(30, TimeUnit.SECONDS));
			Assertions.assertEquals("UP", reply.get());
			// Stops OkHttp's dispatcher threads so they do not keep running after the test.
			client.dispatcher().executorService().shutdown();
		}
	}

	@Configuration
	public static class AppConfig {
		/**
		 * Netty's artifact versions are computed once, when the configuration is created, and
		 * handed to the request handler built below.
		 */
		final Map<String, Version> nettyVersion = Version.identify();
		@Bean
		public MockConfig.HttpFactory factory() {
			return new MockConfig.HttpFactory(HttpClients.custom());
		}
		@Bean
		public Foo foo(MockConfig.HttpFactory factory) throws Exception {
			return new Foo(factory.getObject());
		}
		@Bean
		public AdminHttpChannel adminChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry,
				HealthCheckRegistry healthCheckRegistry) {
			return new AdminHttpChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get()) {
				@Override
				protected HttpChannelInitializer channelInitializer() {
					return new HttpChannelInitializer() {
						@Override
						protected void configurePipeline(ChannelPipeline pipeline) {
							final WebSocketServerProtocolConfig wspc;

							final WebSocketServerProtocolConfig.Builder wspcb = WebSocketServerProtocolConfig.newBuilder();
							// checkStartsWith lets any URI beginning with /api upgrade, query
							// included; the protocol handler answers close frames itself, discards
							// pong frames and allows extensions such as compression.
							wspcb.checkStartsWith(true)
									.handleCloseFrames(true)
									.dropPongFrames(true)
									.allowExtensions(true)
									.websocketPath("/api");
							wspc = wspcb.build();

							// Added first so ordinary HTTP routes are still served before any
							// WebSocket handling.
							pipeline.addLast(new HttpFullRequestHandler(props, meterRegistry, healthCheckRegistry, new ObjectMapper(), nettyVersion) {
								@Override
                                protected boolean handleOther(ChannelHandlerContext ctx, final FullHttpRequest req) throws Exception {
									// The second argument marks the URI as having a path, so
									// path() drops the query: /api?brandName=one&color=white gives
									// /api.
									final QueryStringDecoder decoder = new QueryStringDecoder(req.uri(), true);
									if (wspc.websocketPath().equals(decoder.path())) {
										// The upgrade request goes on unchanged to the later
										// handlers, where the protocol handler completes the
										// handshake, and true is returned in place of the parent's
										// handling.
										ctx.fireChannelRead(req);
										return true;
									} else {
										return super.handleOther(ctx, req);
									}
								}
							});
							// Must come before the protocol handler so it can negotiate the
							// compression extension during the handshake.
							pipeline.addLast(new WebSocketServerCompressionHandler());
							pipeline.addLast(new WebSocketServerProtocolHandler(wspc));
							pipeline.addLast(new SimpleChannelInboundHandler<WebSocketFrame>() {
								@Override
								public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
									// Once the upgrade completes, the handshake headers and
									// request URI are copied into channel attributes; the event is
									// not passed further down the pipeline.
									if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
										ctx.channel().attr(AttributeKey.valueOf("Handshake-Headers")).set(((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestHeaders());
										ctx.channel().attr(AttributeKey.valueOf("Handshake-Query-Params")).set(((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri());
									}
								}
								@Override
								protected void channelRead0(final ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
									// Assumes every frame reaching this handler is text, and the
									// test client sends only text. The reply is a new frame
									// because SimpleChannelInboundHandler releases the incoming
									// one after this method returns.
									String request = ((TextWebSocketFrame) frame).text();
									// Locale.US keeps the upper-casing independent of the default
									// locale, so up always becomes UP.
									ctx.channel().writeAndFlush(new TextWebSocketFrame(request.toUpperCase(Locale.US)));
								}
							});
						}
					};
				}
			};
		}
	}
}
