/*
 * Base for beans that keep the bootstrap handed to them and log under their concrete class's name.
 */
package com.meltatia.boot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBootstrapAware implements BootstrapAware {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected Bootstrap bootstrap;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}
}
