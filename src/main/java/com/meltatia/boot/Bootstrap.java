/*
 * Contract for starting and stopping an application context and reaching its settings, registries
 * and context object. The default methods derive the listening port, dev mode and release string
 * from props(), so an implementation only has to supply the properties.
 */
package com.meltatia.boot;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import java.io.IOException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts and stops the application context and hands its parts to the beans that ask for them.
 */
public interface Bootstrap {

	ConfigurableApplicationContext run(String... args);

	void shutdown();

	ApplicationProperties props();

	ApplicationContext context();

	HealthCheckRegistry healthCheckRegistry();

	MetricRegistry metricRegistry();

	/**
	 * Reads the setting on each call, so it is 8080 unless cloud.app.port is set.
	 */
	default int port() {
		return props().CLOUD_APP_PORT.get();
	}
	default boolean isDevMode() {
		return props().isDevMode();
	}
	/**
	 * Reads version.properties from the classpath on every call and joins it to the app name,
	 * which defaults to meltatia-netty.
	 */
	default String release() throws IOException {
		return PlatformUtil.version(props().CLOUD_APP_NAME);
	}
}
