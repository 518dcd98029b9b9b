/*
 * Boots an AdminHttpChannel on a free TCP port through SimpleBootstrap and checks it end to end
 * with an Apache HTTP client held by the Foo bean. The health-check route must answer 501, the
 * version route must respond, and an unknown route must answer 404. Foo's InitializingBean and
 * DisposableBean callbacks must have run on startup and shutdown.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.MockConfig;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.netty.handler.codec.http.HttpResponseStatus;

import jakarta.inject.Inject;

import java.util.Objects;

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

public class NettyBootstrapTest {

	@Test
	public void works() throws Throwable {
		int port = PlatformUtil.findAvailableTcpPort();
		// The test assumes this mock makes CLOUD_APP_PORT resolve to port, since the channel binds
		// to that property while the requests go to port.
		ApplicationConfig mock = ApplicationConfig.mock(port);
		ApplicationProperties props = new ApplicationProperties(mock.factory());
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
		ApplicationContext ctx = bootstrap.run();
		Foo bean = ctx.getBean(Foo.class);
		try {
			Assertions.assertEquals(HttpResponseStatus.NOT_IMPLEMENTED.code(), bean.healthCheck(port));
			Assertions.assertTrue(bean.postConstructed);

			// Only checks that the version request completes without an exception; the body is not
			// asserted.
			bean.version(port);
			Assertions.assertEquals(HttpResponseStatus.NOT_FOUND.code(), bean.notFound(port));
		} finally {
			// Shutdown sits in finally so the server and client are released even when an
			// assertion fails; Foo's destroy callback is what sets preDestroyed.
			bootstrap.shutdown();
		}
		// expect graceful shutdown
		Assertions.assertTrue(bean.preDestroyed);

	}

	/**
	 * Test bean that records its Spring lifecycle callbacks in two flags and sends GET requests to
	 * localhost on the given port, returning the status code or body.
	 */
	public static class Foo implements InitializingBean, DisposableBean {
		private final CloseableHttpClient httpClient;
		private boolean postConstructed;
		private boolean preDestroyed;

		@Inject
		public Foo(CloseableHttpClient httpClient) {
			// Construction fails at once if the factory produced no client.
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
				// Reading the entity into a string consumes it, so the pooled connection can be
				// reused.
				return EntityUtils.toString(resp.getEntity());
			}
		}

		public int notFound(int port) throws Exception {
			HttpGet req = new HttpGet();
			// The channel does not serve /v1/clock, so the test expects 404 from it.
			req.setURI(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath("/v1/clock").build());
			try (CloseableHttpResponse resp = httpClient.execute(req)) {
				return resp.getStatusLine().getStatusCode();
			}
		}
		public int healthCheck(int port) throws Exception {
			HttpGet req = new HttpGet();
			req.setURI(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath("/v1/health_check").build());
			try (CloseableHttpResponse resp = httpClient.execute(req)) {
				return resp.getStatusLine().getStatusCode();
			}
		}
	}

	@Configuration
	public static class AppConfig {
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
			return new AdminHttpChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get());
		}
	}
}
