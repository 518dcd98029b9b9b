/*
 * Starts the Reactor Netty HTTP server on run, with event loops sized from properties and routes
 * taken from the context's HttpRoutesConfigurer bean, and releases both on destroy.
 */
package com.meltatia.netty;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Channel;

import io.netty.channel.ChannelOption;

import org.springframework.boot.ApplicationArguments;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.resources.LoopResources;

public class ReactorNettyChannel extends AbstractBootstrapAware implements Channel {
	private LoopResources loop;
	private DisposableServer server;

	@Override
	public void run(ApplicationArguments args) throws Exception {
		final int ioThreads = bootstrap.props().NETTY_ACCEPTOR_POOL_SIZE.get();
		final int workerThreads = bootstrap.props().NETTY_WORKER_POOL_SIZE.get();

		// The final false makes the loop threads non-daemon threads.
		loop = LoopResources.create( "netty", //
				ioThreads, //
				workerThreads, //
				false );

		// bindNow blocks until the port is bound, so run returns with the server listening.
		server = HttpServer.create() //
				.wiretap( bootstrap.isDevMode() ) //
				.port( bootstrap.port() ) //
				.option( ChannelOption.SO_BACKLOG, bootstrap.props().TCP_SOCKET_BACKLOG.get() ) //
				.childOption( ChannelOption.SO_KEEPALIVE, bootstrap.props().TCP_KEEP_ALIVE.get() ) //
				.route( bootstrap.context().getBean( HttpRoutesConfigurer.class ) ) //
				.runOn( loop ) //
				.bindNow();
	}

	@Override
	public void destroy() throws Exception {
		// Null checks allow destroy before run; the finally still waits for server disposal if
		// disposing the loops throws.
		try {
			if ( loop != null )
				loop.dispose();
		}
		finally {
			if ( server != null )
				server.onDispose().block();
		}
	}
}
