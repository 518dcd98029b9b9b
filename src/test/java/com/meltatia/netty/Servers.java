/*
 * Shared test helpers: boot builds a SimpleBootstrap from ApplicationConfig.mock on the given
 * port, adds any extra channels before run, and get and send issue a request and return the body
 * as a String.
 */
package com.meltatia.netty;

import com.meltatia.boot.Channel;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Boots configurations on given ports and asks them over HTTP/1.1, for the tests.
 */
final class Servers {

	/**
	 * No proxy is set, so requests go straight to the port in the URI.
	 */
	static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	static SimpleBootstrap boot(int port, Class<?> configuration, Channel... channels) {
		SimpleBootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock(port)), configuration);
		for (Channel channel : channels) {
			bootstrap.addChannel(channel);
		}
		bootstrap.run();
		return bootstrap;
	}
	/**
	 * GET of a local path; headers come as name, value pairs.
	 */
	static HttpResponse<String> get(int port, String path, String... headers) throws Exception {
		return send(CLIENT, HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)), headers);
	}
	static HttpResponse<String> send(HttpClient client, HttpRequest.Builder req, String... headers) throws Exception {
		// Headers are set only when given; an odd count makes HttpRequest.Builder.headers throw
		// IllegalArgumentException.
		if (headers.length > 0) {
			req.headers(headers);
		}
		return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}
	private Servers() {
	}
}
