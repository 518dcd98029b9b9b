package com.meltatia.boot;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.ApplicationRunner;

/**
 * A server added with SimpleBootstrap.addChannel: run once the context is up, destroyed with it.
 */
public interface Channel extends ApplicationRunner, DisposableBean {
}
