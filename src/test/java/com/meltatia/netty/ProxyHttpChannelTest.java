/*
 * Boots an admin server and a proxy server on free ports and routes a shared HttpClient through
 * the proxy, so each request to a localhost URL reaches its target through the relay. The static
 * fields are set once in start and shut down in stop, and both tests share the two servers. One
 * test checks relayed admin answers. The other checks that method, query, headers and body reach a
 * throwaway echo server, that the proxy serves its own paths, and that an unreachable target comes
 * back as a 500.
 */
package com.meltatia.netty;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.common.PlatformUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ProxyServerDemo's configuration in front of AdminServerDemo's, each on a free port.
 */
public class ProxyHttpChannelTest {

	private static int adminPort;
	private static int proxyPort;
	private static SimpleBootstrap admin;
	private static SimpleBootstrap proxy;
	private static HttpClient client;

	@BeforeAll
	static void start() throws Exception {
		adminPort = PlatformUtil.findAvailableTcpPort();
		admin = Servers.boot(adminPort, AdminServerDemo.AppConfig.class);
		proxyPort = PlatformUtil.findAvailableTcpPort();
		proxy = Servers.boot(proxyPort, ProxyServerDemo.AppConfig.class);
		// ProxySelector.of hands every URI of this client to proxyPort, so the host and port in a
		// URI only tell the proxy where to relay.
		client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.proxy(ProxySelector.of(new InetSocketAddress("localhost", proxyPort)))
				.build();
	}
	@AfterAll
	static void stop() {
		proxy.shutdown();
		admin.shutdown();
	}
	/**
	 * The port is the target's, not the proxy's; the relay comes from the client's proxy setting.
	 */
	private static HttpResponse<String> viaProxy(int port, String path) throws Exception {
		return Servers.send(client, HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)));
	}

	@Test
	public void relaysToTheAdminServer() throws Exception {
		HttpResponse<String> version = viaProxy(adminPort, AdminHttpChannel.VERSION_PATH);
		Assertions.assertEquals(200, version.statusCode());
		Assertions.assertEquals(admin.release(), version.body());
		// The relay marks the request as forwarded.
		Assertions.assertEquals(403, viaProxy(adminPort, AdminHttpChannel.HEALTH_CHECK_PATH).statusCode());
	}

	@Test
	public void relaysMethodQueryHeadersAndBodyAndServesItsOwnPaths() throws Exception {
		HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.createContext("/", (HttpExchange exchange) -> {
			byte[] reply = String.join(" ", exchange.getRequestMethod(), exchange.getRequestURI().toString(),
					exchange.getRequestHeaders().getFirst("X-Forwarded-For"), exchange.getRequestHeaders().getFirst("X-Test"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Echo", "yes");
			// A 201 and an X-Echo header let the asserts show that status and response headers
			// pass back through the relay.
			exchange.sendResponseHeaders(201, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		echo.start();
		try {
			HttpRequest.Builder post = HttpRequest.newBuilder(URI.create("http://localhost:" + echo.getAddress().getPort() + "/echo?a=1&b=2"))
					.POST(HttpRequest.BodyPublishers.ofString("hello"));
			HttpResponse<String> resp = Servers.send(client, post, "X-Test", "kept");
			Assertions.assertEquals(201, resp.statusCode());
			Assertions.assertEquals("yes", resp.headers().firstValue("X-Echo").orElseThrow());
			Assertions.assertEquals("POST /echo?a=1&b=2 127.0.0.1 kept hello", resp.body());
		} finally {
			echo.stop(0);
		}

		// Servers.get uses a client without a proxy, so these reach the proxy as a plain server:
		// it answers the version path itself and gives 404 for /v1/clock.
		Assertions.assertEquals(200, Servers.get(proxyPort, AdminHttpChannel.VERSION_PATH).statusCode());
		Assertions.assertEquals(404, Servers.get(proxyPort, "/v1/clock").statusCode());

		// Nothing listens on a freshly found free port, so the relay's connect fails and the proxy
		// answers 500 with the error in the body.
		HttpResponse<String> unreachable = viaProxy(PlatformUtil.findAvailableTcpPort(), AdminHttpChannel.VERSION_PATH);
		Assertions.assertEquals(500, unreachable.statusCode());
		Assertions.assertTrue(unreachable.body().contains("Connection refused"));
	}
}
