/*
 * Registers five GET routes on a Reactor Netty route table: release version, thread dump, metrics
 * JSON, health check JSON and the detected IP. Each reply carries the no-cache headers from
 * HttpUtil. Every route except version answers 403 with an empty body when the request carries
 * X-Forwarded-For. bootstrap is read only when a request arrives, so setBootstrap must run before
 * the first request. An exception thrown while building a reply is logged and turned into a 500
 * whose body is the exception message.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.jvm.ThreadDump;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.common.PlatformUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.SortedMap;
import java.util.function.BiFunction;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import reactor.netty.http.server.HttpServerRoutes;

public class AdminHttpRoutes extends HttpRoutesConfigurer implements BootstrapAware {
	private final Logger logger = LoggerFactory.getLogger( getClass() );
	/**
	 * Set through setBootstrap; read inside the handlers at request time rather than in accept.
	 */
	private Bootstrap bootstrap;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}

	@Override
	public void accept(HttpServerRoutes r) {
		final String versionPath = "/v1/version";
		final String threadDumpPath = "/v1/thread_dump";
		final String healthCheckPath = "/v1/health_check";
		final String metricsPath = "/v1/metrics";
		final String ipPath = "/v1/ip";

		r.get( versionPath, new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
			@Override
			public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
				// Version has no forwarded check and is served to any caller.
				final HttpServerResponse reply = resp.headers( HttpUtil.noCache() );
				try {
					return reply.sendString( Mono.just( bootstrap.release() ) );
				} catch (Exception err) {
					logger.error( err.getMessage(), err );
					// justOrEmpty sends an empty body when the exception has no message.
					return reply.status( HttpResponseStatus.INTERNAL_SERVER_ERROR ).sendString( Mono.justOrEmpty( err.getMessage() ) );
				}
			}
		} ).get( threadDumpPath, new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
			@Override
			public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
				final HttpServerResponse reply = resp.headers( HttpUtil.noCache() );
				final boolean forwarded = req.requestHeaders().contains( "X-Forwarded-For" );

				// The response is itself the returned Publisher, so this sends only the status
				// with no body.
				if ( forwarded )
					return reply.status( HttpResponseStatus.FORBIDDEN );

				final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
				// Captures every live thread through the JVM thread MX bean and writes them as
				// text.
				final ThreadDump dump = new ThreadDump( threadMXBean );

				try {
					try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
						dump.dump( out );
						// Copies the bytes into an unpooled buffer so the body outlives the stream
						// closed at the end of the try block.
						final ByteBuf content = Unpooled.copiedBuffer( out.toByteArray() );
						return reply.send( Mono.just( content ) );
					}
				} catch (Exception err) {
					logger.error( err.getMessage(), err );
					return reply.status( HttpResponseStatus.INTERNAL_SERVER_ERROR ).sendString( Mono.justOrEmpty( err.getMessage() ) );
				}
			}
		} ).get( metricsPath, new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
			@Override
			public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
				final HttpServerResponse reply = resp.headers( HttpUtil.noCache() );
				final boolean forwarded = req.requestHeaders().contains( "X-Forwarded-For" );

				if ( forwarded )
					return reply.status( HttpResponseStatus.FORBIDDEN );

				try {
					try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
						// A fresh mapper per request, pretty-printing the metric registry straight
						// into the stream.
						final ObjectMapper mapper = new ObjectMapper();
						mapper.writerWithDefaultPrettyPrinter().writeValue( out, bootstrap.metricRegistry() );
						final ByteBuf content = Unpooled.copiedBuffer( out.toByteArray() );
						return reply.send( Mono.just( content ) );
					}
				} catch (Exception err) {
					logger.error( err.getMessage(), err );
					return reply.status( HttpResponseStatus.INTERNAL_SERVER_ERROR ).sendString( Mono.justOrEmpty( err.getMessage() ) );
				}
			}
		} ).get( healthCheckPath, new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
			@Override
			public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
				final HttpServerResponse reply = resp.headers( HttpUtil.noCache() );
				final boolean forwarded = req.requestHeaders().contains( "X-Forwarded-For" );

				if ( forwarded )
					return reply.status( HttpResponseStatus.FORBIDDEN );

				try {
					final ObjectMapper mapper = new ObjectMapper();
					// Runs every registered check on each request; results are keyed by check name
					// in sorted order.
					final SortedMap<String, HealthCheck.Result> results = bootstrap.healthCheckRegistry().runHealthChecks();
					final String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString( results );
					final ByteBuf content = Unpooled.copiedBuffer( json.getBytes( StandardCharsets.UTF_8 ) );

					// No registered checks means 501, sent without the serialized body.
					if ( results.isEmpty() )
						return reply.status( HttpResponseStatus.NOT_IMPLEMENTED );

					// One failing check is enough: two checks with one unhealthy give 503, and the
					// body still lists both results. Each failing message is logged.
					boolean isHealthy = true;
					for ( final HealthCheck.Result result : results.values() ) {
						if ( !result.isHealthy() ) {
							logger.error( result.getMessage() );
							isHealthy = false;
						}
					}
					return reply //
							.status( isHealthy ? HttpResponseStatus.OK : HttpResponseStatus.SERVICE_UNAVAILABLE ) //
							.headers( HttpUtil.noCache() ).send( Mono.just( content ) );
				} catch (Exception err) {
					logger.error( err.getMessage(), err );
					return reply.status( HttpResponseStatus.INTERNAL_SERVER_ERROR ).sendString( Mono.justOrEmpty( err.getMessage() ) );
				}
			}
		} ).get( ipPath, new BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>>() {
			@Override
			public Publisher<Void> apply(HttpServerRequest req, HttpServerResponse resp) {
				final HttpServerResponse reply = resp.headers( HttpUtil.noCache() );
				final boolean forwarded = req.requestHeaders().contains( "X-Forwarded-For" );

				if ( forwarded )
					return reply.status( HttpResponseStatus.FORBIDDEN );

				try {
					// detectIp runs on each request and its text becomes the whole body.
					return reply.sendString( Mono.just( PlatformUtil.detectIp() ) );
				} catch (Exception err) {
					logger.error( err.getMessage(), err );
					return reply.status( HttpResponseStatus.INTERNAL_SERVER_ERROR ).sendString( Mono.justOrEmpty( err.getMessage() ) );
				}
			}
		} );
	}

}
