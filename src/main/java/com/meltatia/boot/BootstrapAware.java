package com.meltatia.boot;

/**
 * A bean that is handed the bootstrap before its init callbacks run.
 */
public interface BootstrapAware {

	void setBootstrap(Bootstrap bootstrap) throws Exception;
}
