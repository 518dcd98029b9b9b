package com.meltatia.cfg;

import java.util.Properties;

/**
 * The application's settings, kept as plain properties. ApplicationProperties reads them.
 */
public class ApplicationConfig {

	public static final int MOCK_PORT = 8044;
	private final Properties props = new Properties();

	/**
	 * Settings for a local run on the given port, with dev mode on.
	 */
	public static ApplicationConfig mock(int port) {
		ApplicationConfig cfg = new ApplicationConfig();
		cfg.props.setProperty(ApplicationProperties.CLOUD_APP_PORT_KEY, String.valueOf(port));
		cfg.props.setProperty(ApplicationProperties.APP_DEV_MODE_KEY, String.valueOf(true));
		return cfg;
	}
	public static ApplicationConfig mock() {
		return mock(MOCK_PORT);
	}
	public Properties factory() {
		return props;
	}
}
