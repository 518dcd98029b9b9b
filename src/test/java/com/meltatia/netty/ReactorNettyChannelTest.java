/*
 * Serves AdminHttpRoutes, declared as a bean in ReactorAdmin, through a ReactorNettyChannel added
 * to a bootstrap on a free port, and checks its endpoints over plain HTTP. Both tests share the
 * one bootstrap; health checks a test registers are removed again afterwards.
 */
package com.meltatia.netty;

import static com.meltatia.netty.Servers.get;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.common.PlatformUtil;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * AdminHttpRoutes served by a ReactorNettyChannel added to the bootstrap, as the README shows it.
 */
public class ReactorNettyChannelTest {

	@Configuration
	public static class ReactorAdmin {
		@Bean
		public AdminHttpRoutes adminRoutes() {
			return new AdminHttpRoutes();
		}
	}

	private static int port;
	private static SimpleBootstrap bootstrap;

	@BeforeAll
	static void start() throws Exception {
		port = PlatformUtil.findAvailableTcpPort();
		bootstrap = Servers.boot(port, ReactorAdmin.class, new ReactorNettyChannel());
		// One increment before any request, so the metrics dump must show requests with a count of
		// exactly 1.
		bootstrap.metricRegistry().counter("requests").inc();
	}
	@AfterAll
	static void stop() {
		bootstrap.shutdown();
	}

	@Test
	public void servesTheAdminRoutes() throws Exception {
		HttpResponse<String> threadDump = get(port, "/v1/thread_dump");
		Assertions.assertEquals(200, threadDump.statusCode());
		// The test thread is blocked in get while the dump is taken, so its quoted name must
		// appear.
		Assertions.assertTrue(threadDump.body().contains('"' + Thread.currentThread().getName() + '"'));

		HttpResponse<String> metrics = get(port, "/v1/metrics");
		Assertions.assertEquals(200, metrics.statusCode());
		// Whitespace is stripped so the match holds however the JSON is laid out; the full body is
		// the failure message.
		Assertions.assertTrue(metrics.body().replaceAll("\\s", "").contains("\"requests\":{\"count\":1}"), metrics.body());

		HttpResponse<String> ip = get(port, "/v1/ip");
		Assertions.assertEquals(200, ip.statusCode());
		Assertions.assertEquals(PlatformUtil.detectIp(), ip.body());
	}

	@Test
	public void healthCheckAndForwardedRequests() throws Exception {
		HealthCheckRegistry registry = bootstrap.healthCheckRegistry();
		registry.register("db", AdminHttpChannelTest.check(true, HealthCheck.Result.healthy()));
		try {
			Assertions.assertEquals(200, get(port, "/v1/health_check").statusCode());
			// A request carrying X-Forwarded-For gets 403 on every admin path, even while the
			// checks are healthy.
			for (String path : List.of("/v1/thread_dump", "/v1/health_check", "/v1/metrics", "/v1/ip")) {
				Assertions.assertEquals(403, get(port, path, "X-Forwarded-For", "client").statusCode(), path);
			}
			// One unhealthy check beside the healthy db one turns the answer into 503 with its
			// message in the body.
			registry.register("disk", AdminHttpChannelTest.check(true, HealthCheck.Result.unhealthy("disk full")));
			HttpResponse<String> unhealthy = get(port, "/v1/health_check");
			Assertions.assertEquals(503, unhealthy.statusCode());
			Assertions.assertTrue(unhealthy.body().contains("disk full"));
		} finally {
			registry.getNames().forEach(registry::unregister);
		}
	}
}
