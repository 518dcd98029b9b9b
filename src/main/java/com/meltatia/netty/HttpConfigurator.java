package com.meltatia.netty;

import reactor.netty.http.server.HttpServer;

/**
 * callback interface for configuring the http server
 */
public interface HttpConfigurator {
    /**
     * Receives a fresh server; the returned instance, not the argument, gets the TCP settings and
     * is bound.
     */
    HttpServer configure(HttpServer server) throws Exception;
}
