/*
 * Starts a demo admin HTTP server: a mock ApplicationConfig built with port 8089 feeds
 * ApplicationProperties, and SimpleBootstrap builds a context from AppConfig, whose only bean is
 * an AdminHttpChannel listening on the port read from CLOUD_APP_PORT.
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

public class AdminServerDemo {

	public static void main(String[] args) throws Throwable {
		ApplicationConfig mock = ApplicationConfig.mock(8089);
		ApplicationProperties props = new ApplicationProperties(mock.factory());
		Bootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
		bootstrap.run(args);
	}

	@Configuration
	public static class AppConfig {
		@Bean
		public AdminHttpChannel adminChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry,
				HealthCheckRegistry healthCheckRegistry) {
			// Spring resolves the props, meter registry and health-check registry parameters by
			// type from the context the bootstrap builds.
			return new AdminHttpChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get());
		}
	}
}
