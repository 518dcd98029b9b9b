/*
 * Holds a FactoryBean that gives Spring a CloseableHttpClient built from the builder it is handed.
 */
package com.meltatia.boot;

import java.util.Objects;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.FactoryBean;

public class MockConfig {

	/**
	 * Builds the test's HTTP client from the given builder.
	 */
	public static class HttpFactory implements FactoryBean<CloseableHttpClient> {
		private final HttpClientBuilder builder;

		public HttpFactory(HttpClientBuilder builder) {
			this.builder = Objects.requireNonNull(builder);
		}

		@Override
		public CloseableHttpClient getObject() {
			// Spring calls this once under FactoryBean's default singleton setting, so the client
			// reflects the builder as it stands then.
			return builder.build();
		}
		@Override
		public Class<?> getObjectType() {
			return CloseableHttpClient.class;
		}
	}
}
