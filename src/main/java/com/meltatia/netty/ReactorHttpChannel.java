/*
 * Starts a Reactor Netty HTTP server on the bootstrap's port and stops it again. accept injects
 * dependencies into the configurator, lets it shape the server, then adds an event loop, socket
 * options and the port from the bootstrap properties and binds. dispose releases the bound server
 * first and then the loop. The two methods share the server and loop fields, so accept has to run
 * before dispose can release anything.
 */
package com.meltatia.netty;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Channel;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;

import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.resources.LoopResources;
import reactor.netty.tcp.TcpServer;

public class ReactorHttpChannel extends AbstractBootstrapAware implements Channel {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final HttpConfigurator configurer;
    private DisposableServer server;
    private LoopResources loop;

    public ReactorHttpChannel(HttpConfigurator configurer) {
        this.configurer = Objects.requireNonNull(configurer);
    }

    @Override
    public void accept() throws Exception {
        int selectorThreads = bootstrap.props().NETTY_ACCEPTOR_POOL_SIZE.get();
        int workerThreads = bootstrap.props().NETTY_WORKER_POOL_SIZE.get();

        // Injection runs before configure so the configurator's injected members are already set
        // when it builds the server.
        bootstrap.diEngine().injectMembers(configurer);

        int port = bootstrap.port();
        HttpServer http = configurer.configure(HttpServer.create())
                .tcpConfiguration(new Function<TcpServer, TcpServer>() {
                    @Override
                    public TcpServer apply(TcpServer tcp) {

                        // The loop is created inside this callback, so the field is set only once
                        // the TCP configuration is applied; daemon threads do not keep the JVM
                        // alive.
                        loop = LoopResources.create("event-loop", selectorThreads, workerThreads, /* daemon */true);

                        // Passing false for preferNative selects the NIO transport instead of a
                        // native one.
                        return tcp.runOn(loop, /* preferNative */false)
                                .selectorOption(ChannelOption.SO_BACKLOG, bootstrap.props().TCP_SOCKET_BACKLOG.get())
                                .option(ChannelOption.SO_KEEPALIVE, bootstrap.props().TCP_KEEP_ALIVE.get())
                                .bootstrap(new Function<ServerBootstrap, ServerBootstrap>() {
                                    @Override
                                    public ServerBootstrap apply(ServerBootstrap sb) {
                                        // The bootstrap is returned unchanged.
                                        return sb;
                                    }
                                })
                                .port(port);
                    }
                })
                .metrics(true);

        logger.debug("starting netty server on={} port ...", port);
        // bindNow blocks until the port is bound and throws if binding fails, leaving server null.
        server = http.bindNow();
        logger.info("netty server is up and running on={} port", port);
    }

    @Override
    public void dispose() throws Exception {

        // The server is null before accept or after a failed bind; the loop only before accept.
        if (server != null) {
            // The server is disposed before the loop that runs its channels.
            server.disposeNow();
        }
        if (loop != null) {
            loop.dispose();
        }
    }
}
