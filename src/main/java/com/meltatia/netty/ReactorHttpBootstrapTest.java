/*
 * Starts an application bootstrap with a Reactor Netty HTTP channel serving two GET routes, then
 * calls those routes over HTTP from a Guice-managed bean. Config comes from a mock cloud; the
 * bootstrap gets an HTTP client plugin and the channel, then starts with a Guice module that binds
 * the bean eagerly and registers an always-healthy check. After start, the test takes the bean
 * from the injector, asserts that /health_check answers 200 and logs the /version body. Shutdown
 * sits in a finally block so the server stops even when the assertion fails.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheck;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.boot.BootstrapTest;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.di.GuiceGovernatorDI;
import com.meltatia.di.PostConstructable;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Assert;
import org.junit.Test;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import reactor.netty.http.server.HttpServerRoutes;

public class ReactorHttpBootstrapTest {

    Logger logger = LoggerFactory.getLogger( getClass() );

    @Test
    public void works() throws Throwable {
        MockCloud builder = MockCloud.newMock();
        ApplicationConfig cfg = builder.build();
        // Declared final because the anonymous route handler and the Guice module below both
        // capture it.
        final Bootstrap bootstrap = new SimpleBootstrap( new ApplicationProperties( cfg ) );
        bootstrap.addPlugin( new BootstrapTest.HttpClientPlugin() );
        bootstrap.addChannel( new ReactorHttpChannel( new HttpConfigurator() {
            public HttpServer configure(HttpServer server) throws Exception {
                // wiretap(true) enables Netty's logging of server traffic, and route hands request
                // handling to the routes declared in accept.
                return server.wiretap( true ).route( new Consumer<HttpServerRoutes>() {
                    @Override
                    public void accept(HttpServerRoutes routes) {
                        routes.get( "/health_check", new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
                            @Override
                            public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
                                // Sends the body "ok" without setting a status, so the response
                                // carries the default 200 that the test asserts.
                                return resp.sendString( Mono.just( "ok" ) );
                            }
                        } );
                        routes.get( "/version", new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
                            @Override
                            public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
                                // release() is called on each request, not when the route is
                                // registered.
                                return resp.sendString( Mono.just( bootstrap.release() ) );
                            }
                        } );
                    }
                } );
            }
        } ) );
        bootstrap.start( GuiceGovernatorDI.create( new Module() {
            @Override
            public void configure(Binder binder) {
                // An eager singleton is built when the injector is created, and later getInstance
                // calls return that same instance.
                binder.bind( Bean.class ).asEagerSingleton();
                bootstrap.healthCheckRegistry().register( "fake-check", new HealthCheck() {
                    @Override
                    protected Result check() throws Exception {
                        return Result.healthy();
                    }
                } );
            }
        } ) );

        try {

            // The cast holds only because the DI engine passed to start is the Guice one created
            // above.
            Injector injector = (Injector) bootstrap.diEngine().injector();
            Bean bean = injector.getInstance( Bean.class );
            // HttpResponseStatus.OK.code() is 200, so any other status from the health route fails
            // the test.
            Assert.assertEquals( HttpResponseStatus.OK.code(), bean.healthCheck() );
            logger.info( bean.version() );
        }
        finally {
            bootstrap.shutdown();
        }
    }

    /**
     * Client side of the test: it sends GET requests to localhost on the bootstrap's port through
     * the injected CloseableHttpClient.
     */
    public static class Bean implements PostConstructable, BootstrapAware {
        @Inject
        CloseableHttpClient httpClient;
        boolean postConstructed;
        Bootstrap bootstrap;

        @Override
        public void postConstruct() throws Exception {
            postConstructed = true;
        }
        @Override
        public void setBootstrap(Bootstrap bootstrap) throws Exception {
            // Must run before version or healthCheck, because both read bootstrap.port(); with a
            // null bootstrap they throw NullPointerException.
            this.bootstrap = bootstrap;
        }
        public String version() throws ClientProtocolException, IOException, URISyntaxException {
            HttpGet req = new HttpGet();
            req.setURI( new URIBuilder().setScheme( "http" ).setHost( "localhost" ).setPort( bootstrap.port() ).setPath( "/version" )
                    .build() );
            // Try-with-resources closes the response even if reading the entity throws.
            try ( CloseableHttpResponse resp = httpClient.execute( req );) {
                // Reads the whole body as a string; for this server that body is the value of
                // bootstrap.release().
                return EntityUtils.toString( resp.getEntity() );
            }
        }

        public int healthCheck() throws ClientProtocolException, IOException, URISyntaxException {
            HttpGet req = new HttpGet();
            req.setURI( new URIBuilder().setScheme( "http" ).setHost( "localhost" ).setPort( bootstrap.port() ).setPath( "/health_check" )
                    .build() );
            try ( CloseableHttpResponse resp = httpClient.execute( req );) {
                // Only the status code is returned; the body is left unread when the response
                // closes.
                return resp.getStatusLine().getStatusCode();
            }
        }
    }
}
