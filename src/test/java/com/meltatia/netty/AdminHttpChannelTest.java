/*
 * Boots AdminServerDemo's configuration once for the class on a free port and calls each admin
 * route over real HTTP through Servers.get, checking status, headers and body. The health check
 * registry is shared by every test, so each test's checks are removed after it runs. Two tests
 * start their own server, an AdminHttpChannel or a second bootstrap, and the HttpUtil test builds
 * replies without any server.
 */
package com.meltatia.netty;

import static com.meltatia.netty.Servers.get;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.AbstractHealtchCheck;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AdminServerDemo's configuration, booted on a free port.
 */
public class AdminHttpChannelTest {

	private static int port;
	private static SimpleBootstrap bootstrap;

	@BeforeAll
	static void start() throws Exception {
		port = PlatformUtil.findAvailableTcpPort();
		bootstrap = Servers.boot(port, AdminServerDemo.AppConfig.class);
	}
	@AfterAll
	static void stop() {
		// Closes the context that every test in the class shares.
		bootstrap.shutdown();
	}
	@AfterEach
	void unregisterChecks() {
		// Without this, the db and disk checks of one test would make another see 200 or 503
		// instead of the 501 of an empty registry.
		bootstrap.healthCheckRegistry().getNames().forEach(bootstrap.healthCheckRegistry()::unregister);
	}

	@Test
	public void versionNamesTheAppAndTheProjectVersion() throws Exception {
		HttpResponse<String> version = get(port, AdminHttpChannel.VERSION_PATH);
		Assertions.assertEquals(200, version.statusCode());
		// The expected text follows PlatformUtil.version: the app name, a colon, then the project
		// version the test run passes as a system property.
		Assertions.assertEquals("meltatia-netty:" + System.getProperty("project.version"), version.body());
		// Version.identify lists Netty's artifacts, so the header, on by default, names
		// netty-codec-http among them.
		Assertions.assertTrue(version.headers().firstValue("X-Netty-Version").orElseThrow().contains("netty-codec-http"));
	}

	@Test
	public void threadDumpListsTheJvmThreads() throws Exception {
		HttpResponse<String> threadDump = get(port, AdminHttpChannel.THREAD_DUMP_PATH);
		Assertions.assertEquals(200, threadDump.statusCode());
		// The dump quotes each thread's name, so the JUnit thread running this test must appear in
		// it.
		Assertions.assertTrue(threadDump.body().contains('"' + Thread.currentThread().getName() + '"'));
	}

	@Test
	public void healthCheckWithoutChecksIsNotImplemented() throws Exception {
		// An empty registry answers 501 rather than 200.
		Assertions.assertEquals(501, get(port, AdminHttpChannel.HEALTH_CHECK_PATH).statusCode());
	}

	@Test
	public void metricsArePrometheusTextOfTheJvmMeters() throws Exception {
		HttpResponse<String> metrics = get(port, AdminHttpChannel.METRICS_PATH);
		Assertions.assertEquals(200, metrics.statusCode());
		// The JvmMemoryMetrics binder added in SimpleBootstrap.initialize is what puts this gauge
		// into the Prometheus text.
		Assertions.assertTrue(metrics.body().contains("# TYPE jvm_memory_used_bytes gauge"));
	}

	@Test
	public void ipIsThisHostsAddress() throws Exception {
		HttpResponse<String> ip = get(port, AdminHttpChannel.IP_PATH);
		Assertions.assertEquals(200, ip.statusCode());
		// The route and the assertion use the same detection, so they agree whatever interfaces
		// the host has.
		Assertions.assertEquals(PlatformUtil.detectIp(), ip.body());
	}

	@Test
	public void healthCheckRunsPermanentChecksAndFailsOnAnyUnhealthy() throws Exception {
		HealthCheckRegistry registry = bootstrap.healthCheckRegistry();
		registry.register("db", check(true, HealthCheck.Result.healthy("connected")));
		registry.register("warmup", check(false, HealthCheck.Result.unhealthy("warming up")));
		// db is permanent and healthy while warmup is not permanent, so only db runs: the reply is
		// 200 and never names warmup, although warmup would report unhealthy.
		HttpResponse<String> healthy = get(port, AdminHttpChannel.HEALTH_CHECK_PATH);
		Assertions.assertEquals(200, healthy.statusCode());
		Assertions.assertEquals("application/json", healthy.headers().firstValue("content-type").orElseThrow());
		Assertions.assertTrue(healthy.body().contains("\"db\""));
		Assertions.assertTrue(healthy.body().contains("connected"));
		Assertions.assertFalse(healthy.body().contains("warmup"));

		// One permanent unhealthy check turns the same route to 503 even while db stays healthy.
		registry.register("disk", check(true, HealthCheck.Result.unhealthy("disk full")));
		HttpResponse<String> unhealthy = get(port, AdminHttpChannel.HEALTH_CHECK_PATH);
		Assertions.assertEquals(503, unhealthy.statusCode());
		Assertions.assertTrue(unhealthy.body().contains("disk full"));
	}

	@Test
	public void handlerErrorAnswers500WithItsMessage() throws Exception {
		// Jackson cannot write a detail that has no properties.
		bootstrap.healthCheckRegistry().register("odd", check(true, HealthCheck.Result.builder().healthy().withDetail("odd", new Object()).build()));
		HttpResponse<String> resp = get(port, AdminHttpChannel.HEALTH_CHECK_PATH);
		// The serialization error surfaces as a 500 whose body carries Jackson's message.
		Assertions.assertEquals(500, resp.statusCode());
		Assertions.assertTrue(resp.body().contains("No serializer found"));
	}

	@Test
	public void forwardedRequestsAreRefusedButVersion() throws Exception {
		for (String path : List.of(AdminHttpChannel.THREAD_DUMP_PATH, AdminHttpChannel.HEALTH_CHECK_PATH, AdminHttpChannel.METRICS_PATH, AdminHttpChannel.IP_PATH)) {
			// A request bearing X-Forwarded-For, as a proxy adds, is refused with 403 on every
			// route but version.
			Assertions.assertEquals(403, get(port, path, "X-Forwarded-For", "client").statusCode(), path);
		}
		Assertions.assertEquals(200, get(port, AdminHttpChannel.VERSION_PATH, "X-Forwarded-For", "client").statusCode());
	}

	@Test
	public void metricsNeedAPrometheusRegistryAndTheVersionHeaderCanBeSwitchedOff() throws Exception {
		int otherPort = PlatformUtil.findAvailableTcpPort();
		ApplicationConfig cfg = ApplicationConfig.mock(otherPort);
		// Set after mock and before the channel reads it; settings are read at each get(), so the
		// change is seen.
		cfg.factory().setProperty("netty.version.send.http.header", "false");
		// An empty composite registry has no Prometheus child, and the metrics route answers that
		// with 501.
		AdminHttpChannel channel = new AdminHttpChannel(new ApplicationProperties(cfg), new CompositeMeterRegistry(), new HealthCheckRegistry(), otherPort);
		channel.start();
		try {
			HttpResponse<String> metrics = get(otherPort, AdminHttpChannel.METRICS_PATH);
			Assertions.assertEquals(501, metrics.statusCode());
			Assertions.assertTrue(metrics.headers().firstValue("X-Netty-Version").isEmpty());
		} finally {
			// Stopped in finally so a failed assertion does not leave the second server bound.
			channel.stop();
		}
	}

	@Test
	public void aTakenPortFailsTheStart() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			// The port stays held by this socket while boot runs, so boot must throw.
			Assertions.assertThrows(Exception.class, () -> Servers.boot(taken.getLocalPort(), AdminServerDemo.AppConfig.class));
		}
	}

	@Test
	public void httpUtilBuildsUncacheableReplies() {
		assertReply(HttpUtil.toJsonOK("{\"é\":1}"), HttpResponseStatus.OK, "application/json", "{\"é\":1}");
		// Content-Length counts UTF-8 bytes: seven characters, one of them the two-byte é, give 8.
		Assertions.assertEquals("8", HttpUtil.toJsonOK("{\"é\":1}").headers().get(HttpHeaderNames.CONTENT_LENGTH));
		// A list body is rendered with List.toString, giving [a, b].
		assertReply(HttpUtil.replyWithBadRequestError(List.of("a", "b")), HttpResponseStatus.BAD_REQUEST, "text/plain", "[a, b]");
		assertReply(HttpUtil.replyWithNotFound("gone"), HttpResponseStatus.NOT_FOUND, "text/plain", "gone");
	}
	private static void assertReply(DefaultFullHttpResponse resp, HttpResponseStatus status, String contentType, String body) {
		try {
			Assertions.assertEquals(status, resp.status());
			Assertions.assertEquals(contentType, resp.headers().get(HttpHeaderNames.CONTENT_TYPE));
			Assertions.assertEquals("must-revalidate,no-cache,no-store", resp.headers().get(HttpHeaderNames.CACHE_CONTROL));
			Assertions.assertEquals(body, resp.content().toString(StandardCharsets.UTF_8));
		} finally {
			// Each reply holds a buffer, so it is released whether or not an assertion fails.
			resp.release();
		}
	}
	/**
	 * Builds a check with a fixed result; its permanent flag decides whether the health route runs
	 * it.
	 */
	static AbstractHealtchCheck check(boolean permanent, HealthCheck.Result result) {
		return new AbstractHealtchCheck(permanent) {
			@Override
			protected Result check() {
				return result;
			}
		};
	}
}
