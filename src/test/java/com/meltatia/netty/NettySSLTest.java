/*
 * Starts an AdminHttpChannel with a server SSLContext built from the test PKCS12 keystore, then
 * calls its version route with JDK HTTP clients whose SSLContext comes from NettySSL. A NettySSL
 * with the keystore's trust manager put first completes the handshake, while a plain NettySSL
 * fails it.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The admin channel over TLS with the test keystore, asked by clients built from NettySSL.
 */
public class NettySSLTest {

	@Test
	public void trustsWhatASubclassAdds() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source leave the JDK's defaults in place; the server only
		// needs its key to present.
		serverContext.init(keys.getKeyManagers(), null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore is used as trust material, so a client holding it accepts the server's
		// certificate.
		trust.init(keyStore);

		int port = PlatformUtil.findAvailableTcpPort();
		AdminHttpChannel channel = new AdminHttpChannel(new ApplicationProperties(ApplicationConfig.mock(port)), new CompositeMeterRegistry(), new HealthCheckRegistry(), port)
				.sslContext(serverContext);
		channel.start();
		try {
			// The JDK's TLS uses the first X509 trust manager of the list, so the test's comes first.
			NettySSL trusting = new NettySSL() {
				{
					trustManagers.add(0, trust.getTrustManagers()[0]);
				}
			};
			Assertions.assertEquals(200, getVersion(trusting, port).statusCode());
			// Without the added trust manager the server's certificate is not accepted, and the
			// handshake error reaches the caller.
			Assertions.assertThrows(SSLHandshakeException.class, () -> getVersion(new NettySSL(), port));
		} finally {
			channel.stop();
		}
	}
	private static HttpResponse<String> getVersion(NettySSL ssl, int port) throws Exception {
		// The cast expects the builder to produce a JDK-provider context, whose SSLContext the JDK
		// client needs.
		SSLContext context = ((JdkSslContext) ssl.build(SslContextBuilder.forClient())).context();
		// HTTP/1.1 is fixed so the client does not try to negotiate HTTP/2 over TLS.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(context).build();
		return client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + AdminHttpChannel.VERSION_PATH)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
