/*
 * Static builders for the Netty HTTP responses that the admin endpoints send. Each builder copies
 * its text or bytes into a new unpooled buffer, wraps it in an HTTP/1.1 full response with a fixed
 * status and content type, and marks it uncacheable through noCache. healthcheck also serialises a
 * map of check results to JSON and picks 200, 503 or 501 from it. The private constructor together
 * with the abstract modifier prevents instances.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.jvm.ThreadDump;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.boot.Bootstrap;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AsciiString;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpUtil {
	/**
	 * Entries from this class are logged under the Bootstrap logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Bootstrap.class);

	public static DefaultFullHttpResponse toJsonOK(String json) {
		// Copying into an unpooled buffer gives the response its own bytes, which Netty releases
		// once the response has been written.
		ByteBuf content = Unpooled.copiedBuffer(json.getBytes(StandardCharsets.UTF_8));
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
		// Content-Length is set explicitly here and in version and ip; the error, thread dump,
		// metrics and health builders leave it unset.
		headers.set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse replyWithBadRequestError(Collection<String> errors) {
		// The body is the collection's toString form, so a list holding a and b becomes [a, b].
		String text = errors.toString();
		ByteBuf content = Unpooled.copiedBuffer(text, StandardCharsets.UTF_8);
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST, content);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, AsciiString.cached("text/plain"));
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse replyWithInternalServerError(Throwable err) {
		// A null exception message gives an empty body rather than the text null.
		String message = Objects.toString(err.getMessage(), "");
		ByteBuf content = Unpooled.copiedBuffer(message, StandardCharsets.UTF_8);
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR, content);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, AsciiString.cached("text/plain"));
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse replyWithNotFound(String reason) {
		ByteBuf content = Unpooled.copiedBuffer(reason, StandardCharsets.UTF_8);
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND, content);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, AsciiString.cached("text/plain"));
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse version(String version) throws Exception {
		ByteBuf buf = Unpooled.copiedBuffer(version.getBytes(StandardCharsets.UTF_8));
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buf);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);
		headers.set(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse ip(ApplicationProperties props) throws Exception {
		String ip = props.externalIp();
		ByteBuf buf = Unpooled.copiedBuffer(ip.getBytes(StandardCharsets.UTF_8));
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buf);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);
		headers.set(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse threadDump() throws Exception {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Writes a text dump of the JVM's threads into memory, then copies those bytes into the
		// response body.
		ThreadDump dump = new ThreadDump(threadMXBean);

		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			dump.dump(out);
			ByteBuf content = Unpooled.copiedBuffer(out.toByteArray());
			DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
			HttpHeaders headers = resp.headers();
			headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);
			noCache(headers);
			return resp;
		}
	}
	public static DefaultFullHttpResponse metrics(PrometheusMeterRegistry metricRegistry) throws Exception {
		// scrape renders all meters in the Prometheus text exposition format, which is sent as
		// text/plain.
		final String data = metricRegistry.scrape();
		final ByteBuf content = Unpooled.copiedBuffer(data, StandardCharsets.UTF_8);
		DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
		HttpHeaders headers = resp.headers();
		headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);
		noCache(headers);
		return resp;
	}
	public static DefaultFullHttpResponse healthcheck(SortedMap<String, HealthCheck.Result> results, ObjectMapper mapper) throws Exception {
		// The results are serialised before the stopwatch starts, so the logged time covers only
		// the status decision and response building, not the serialisation or the running of the
		// checks.
		String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(results);
		StopWatch stopWatch = StopWatch.createStarted();
		DefaultFullHttpResponse resp = null;

		// An empty map means no checks were selected; it is answered with 501, no body and no
		// no-cache headers.
		if (results.isEmpty()) {
			resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_IMPLEMENTED);
		} else {
			boolean isHealthy = true;
			for (HealthCheck.Result result : results.values()) {
				// A single failing check makes the whole response 503, while the body still lists
				// every result; the message of each failure is logged.
				if (!result.isHealthy()) {
					LOGGER.error(result.getMessage());
					isHealthy = false;
				}
			}

			ByteBuf buffer = Unpooled.copiedBuffer(json.getBytes(StandardCharsets.UTF_8));
			resp = new DefaultFullHttpResponse(
					HttpVersion.HTTP_1_1,
					isHealthy ? HttpResponseStatus.OK : HttpResponseStatus.SERVICE_UNAVAILABLE,
					buffer);
			HttpHeaders headers = resp.headers();
			headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
			noCache(resp.headers());
		}

		stopWatch.stop();
		// The status code here is 200 when all checks are healthy, 503 when any failed and 501 for
		// an empty map.
		LOGGER.info("health check result = {} and completed in: {}", resp.status().code(), stopWatch);
		return resp;
	}
	/**
	 * Returns a new header set holding only the three no-cache headers, for callers that build
	 * their own responses.
	 */
	public static HttpHeaders noCache() {
		final HttpHeaders headers = new DefaultHttpHeaders();
		noCache(headers);
		return headers;
	}
	public static void noCache(HttpHeaders headers) {
		headers.set(HttpHeaderNames.CACHE_CONTROL, "must-revalidate,no-cache,no-store");
		headers.set(HttpHeaderNames.PRAGMA, "no-cache");
		headers.set(HttpHeaderNames.EXPIRES, 0);
	}
	private HttpUtil() {
	}
}
