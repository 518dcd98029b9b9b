/*
 * Starts a demo proxy server the same way as the admin demo, except that the mock
 * ApplicationConfig gets no explicit port and the only bean is a ProxyHttpChannel on the port read
 * from CLOUD_APP_PORT.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.composite.CompositeMeterRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class ProxyServerDemo {

	public static void main(String[] args) throws Throwable {
		// No port is passed here, so the listening port is whatever props.CLOUD_APP_PORT yields
		// for this mock.
		ApplicationConfig mock = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties(mock.factory());
		Bootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
		bootstrap.run(args);
	}

	@Configuration
	public static class AppConfig {
		@Bean
		public ProxyHttpChannel adminChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry,
				HealthCheckRegistry healthCheckRegistry) {
			return new ProxyHttpChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get());
		}
	}
}
