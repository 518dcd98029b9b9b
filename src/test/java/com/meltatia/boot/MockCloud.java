package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.common.PlatformUtil;

/**
 * Settings for a test run on a free port.
 */
public class MockCloud {

	public static MockCloud newMock() {
		return new MockCloud();
	}
	public ApplicationConfig build() throws Exception {
		return ApplicationConfig.mock(PlatformUtil.findAvailableTcpPort());
	}
}
