/*
 * Boots a configuration whose only server is a NettyChannel that runs AdminHttpEndpoint.configure
 * on each accepted connection, then calls the endpoint's routes over HTTP. A counter incremented
 * right after boot shows that the metrics reply here is JSON drawn from the bootstrap's Dropwizard
 * registry. The second test also drives the endpoint on an EmbeddedChannel to check how it handles
 * the request's reference count.
 */
package com.meltatia.netty;

import static com.meltatia.netty.Servers.get;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * AdminHttpEndpoint in a caller's own Netty server, as the README shows it.
 */
public class AdminHttpEndpointTest {

	@Configuration
	public static class AdminHost {
		@Bean
		public AdminHttpEndpoint adminEndpoint() {
			return new AdminHttpEndpoint();
		}
		@Bean
		public NettyChannel adminServer(ApplicationProperties props, AdminHttpEndpoint endpoint) {
			// ApplicationProperties can be injected because SimpleBootstrap registers it as a
			// singleton before the beans are built.
			return new NettyChannel(props, props.CLOUD_APP_PORT.get()) {
				@Override
				protected ServerBootstrap configure(ServerBootstrap server) {
					// childHandler sets up every accepted connection, so each one gets the
					// endpoint's handlers in its own pipeline.
					return super.configure(server).childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) throws Exception {
							endpoint.configure(ch.pipeline());
						}
					});
				}
			};
		}
	}

	private static int port;
	private static SimpleBootstrap bootstrap;

	@BeforeAll
	static void start() throws Exception {
		port = PlatformUtil.findAvailableTcpPort();
		bootstrap = Servers.boot(port, AdminHost.class);
		// Incremented once after boot, so the metrics reply must show a count of 1.
		bootstrap.metricRegistry().counter("requests").inc();
	}
	@AfterAll
	static void stop() {
		bootstrap.shutdown();
	}

	@Test
	public void servesTheAdminEndpoints() throws Exception {
		HttpResponse<String> version = get(port, "/v1/version");
		Assertions.assertEquals(200, version.statusCode());
		// release() reads the same name setting and version file as the route, so the two must
		// match exactly.
		Assertions.assertEquals(bootstrap.release(), version.body());
		Assertions.assertEquals(200, get(port, "/v1/thread_dump").statusCode());
		Assertions.assertEquals(501, get(port, "/v1/health_check").statusCode());

		HttpResponse<String> metrics = get(port, "/v1/metrics");
		Assertions.assertEquals(200, metrics.statusCode());
		Assertions.assertTrue(metrics.body().contains("\"requests\":{\"count\":1}"), metrics.body());

		HttpResponse<String> ip = get(port, "/v1/ip");
		Assertions.assertEquals(200, ip.statusCode());
		Assertions.assertEquals(PlatformUtil.detectIp(), ip.body());
	}

	@Test
	public void refusesForwardedRequestsAndLeavesOtherPathsToHandle() throws Exception {
		Assertions.assertEquals(403, get(port, "/v1/ip", "X-Forwarded-For", "client").statusCode());
		Assertions.assertEquals(200, get(port, "/v1/version", "X-Forwarded-For", "client").statusCode());
		// A path the endpoint does not know answers 501.
		Assertions.assertEquals(501, get(port, "/v1/clock").statusCode());

		// handle must leave the request to the single release after it.
		EmbeddedChannel channel = new EmbeddedChannel();
		bootstrap.context().getBean(AdminHttpEndpoint.class).configure(channel.pipeline());
		FullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/v1/clock");
		// writeInbound runs the endpoint's handlers at once on this thread, so the reference count
		// can be checked straight after.
		channel.writeInbound(req);
		// The request starts at a count of 1; 0 here shows it was released once it had been
		// handled.
		Assertions.assertEquals(0, req.refCnt());
		// Releases whatever the handlers wrote outbound, such as the 501 reply.
		channel.finishAndReleaseAll();
	}
}
