/*
 * Test hooks: a named HttpFactory subclass, and a bootstrap registry initializer that registers
 * one HttpClientBuilder at startup and copies it into the application context so beans such as
 * HttpFactory can receive it.
 */
package com.meltatia.boot;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.springframework.boot.BootstrapRegistry;
import org.springframework.boot.BootstrapRegistryInitializer;

public class BootstrapTest {

	public static class HttpFactory extends MockConfig.HttpFactory {
		public HttpFactory(HttpClientBuilder builder) {
			super(builder);
		}
	}

	/**
	 * Puts an HttpClientBuilder into the context as a singleton.
	 */
	public static class HttpClientPlugin implements BootstrapRegistryInitializer {
		@Override
		public void initialize(BootstrapRegistry registry) {
			registry.register(HttpClientBuilder.class, BootstrapRegistry.InstanceSupplier.of(HttpClients.custom()));
			// The bootstrap context closes once the application context is prepared, the first
			// point where its bean factory can take the singleton.
			registry.addCloseListener(event -> event.getApplicationContext().getBeanFactory()
					.registerSingleton("httpClientBuilder", event.getBootstrapContext().get(HttpClientBuilder.class)));
		}
	}
}
