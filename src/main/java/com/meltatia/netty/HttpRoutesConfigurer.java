/*
 * Base type whose bean supplies ReactorNettyChannel's HTTP route table.
 */
package com.meltatia.netty;

import java.util.function.Consumer;

import reactor.netty.http.server.HttpServerRoutes;

public abstract class HttpRoutesConfigurer implements Consumer<HttpServerRoutes> {

}
