/*
 * Starts an application through SimpleBootstrap with a mocked cloud config, an HTTP client plugin
 * and a Reactor Netty channel, then checks the running server through the Foo bean. The @Bean
 * methods pass an HttpClientBuilder into an HttpFactory, whose product is the CloseableHttpClient
 * that Foo is built with. The test checks that Foo's init callback ran before its requests and its
 * destroy callback ran by the time shutdown returns.
 */
package com.meltatia.netty;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.BootstrapTest;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

public class ReactorNettyBootstrapTest {

	Logger logger = LoggerFactory.getLogger(getClass());

	@Bean
	public BootstrapTest.HttpFactory factory(HttpClientBuilder client) {
		return new BootstrapTest.HttpFactory(client);
	}
	@Bean
	public Foo foo(BootstrapTest.HttpFactory factory) throws Exception {
		// Foo rejects a null client with NullPointerException.
		return new Foo(factory.getObject());
	}
	@Bean
	public AdminHttpRoutes routes() {
		return new AdminHttpRoutes();
	}

	@Test
	public void works() throws Throwable {
		MockCloud builder = MockCloud.newMock();
		ApplicationConfig cfg = builder.build();
		ApplicationProperties props = new ApplicationProperties(cfg);
		SimpleBootstrap bootstrap = new SimpleBootstrap(ReactorNettyBootstrapTest.class, props);
		bootstrap.addBootstrapRegistryInitializer(new BootstrapTest.HttpClientPlugin());
		bootstrap.addChannel(new ReactorNettyChannel());
		ApplicationContext ctx = bootstrap.run(new String[0]);
		Foo bean = ctx.getBean(Foo.class);

		try {
			// The health route is expected to answer 501 Not Implemented, not 200.
			Assertions.assertEquals(HttpResponseStatus.NOT_IMPLEMENTED.code(), bean.healthCheck());
			Assertions.assertTrue(bean.postConstructed);

			// The body is not checked; the call passes as long as the request completes without
			// throwing.
			bean.version();
		}
		finally {
			// Shutdown sits in finally so the server is stopped even when an assertion above
			// fails.
			bootstrap.shutdown();
		}
		// Checked after shutdown, since only destroy() sets this flag.
		Assertions.assertTrue(bean.preDestroyed);
	}


	public static class Foo extends AbstractBootstrapAware implements InitializingBean, DisposableBean {
		private final CloseableHttpClient httpClient;
		/**
		 * The test reads these flags directly; the enclosing class may access a nested class's
		 * private fields.
		 */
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

		public String version() throws ClientProtocolException, IOException, URISyntaxException {
			HttpGet req = new HttpGet();
			req.setURI(new URIBuilder()
					.setScheme("http")
					.setHost("localhost")
					.setPort(bootstrap.port())
					.setPath("/v1/version")
					.build());

			// Try-with-resources closes the response, which releases its connection back to the
			// client.
			try (CloseableHttpResponse resp = httpClient.execute(req)) {
				// Without a charset on the response, HttpClient decodes the body as ISO-8859-1.
				return EntityUtils.toString(resp.getEntity());
			}
		}
		public int healthCheck() throws ClientProtocolException, IOException, URISyntaxException {
			HttpGet req = new HttpGet();
			req.setURI(new URIBuilder()
					.setScheme("http")
					.setHost("localhost")
					.setPort(bootstrap.port())
					.setPath("/v1/health_check")
					.build());

			try (CloseableHttpResponse resp = httpClient.execute(req)) {
				// Error statuses such as 501 come back as codes here rather than as exceptions.
				return resp.getStatusLine().getStatusCode();
			}
		}
	}
}
