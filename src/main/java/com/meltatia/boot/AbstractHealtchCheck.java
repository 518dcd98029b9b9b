package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheck;

/**
 * A health check that the admin endpoint runs only when it is permanent.
 */
public abstract class AbstractHealtchCheck extends HealthCheck {

	private final boolean permanent;

	protected AbstractHealtchCheck(boolean permanent) {
		this.permanent = permanent;
	}

	public boolean isPermanent() {
		return permanent;
	}
}
