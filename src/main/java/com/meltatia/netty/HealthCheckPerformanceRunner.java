/*
 * Load-tests the health-check endpoint of a server already listening on
 * ApplicationConfig.MOCK_PORT: fifty threads share one OkHttpClient and send GETs until a shared
 * latch of one million counts down, then the main thread stops the loop, prints the error tally
 * and shuts the client down.
 */
package com.meltatia.netty;

import com.meltatia.cfg.ApplicationConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckPerformanceRunner {
	public static final Logger logger = LoggerFactory.getLogger(HealthCheckPerformanceRunner.class);

	public static void main(String[] args) throws InterruptedException {
		// Counted down once per attempt, whether it succeeded or threw, so it limits total
		// requests, not successful ones.
		CountDownLatch l = new CountDownLatch(1_000_000);
		AtomicBoolean active = new AtomicBoolean(true);
		AtomicLong errors = new AtomicLong();

		OkHttpClient.Builder ok = new OkHttpClient.Builder();
		ok.connectTimeout(5, TimeUnit.SECONDS);
		ok.connectionPool(new ConnectionPool(100, 15, TimeUnit.SECONDS));
		ok.retryOnConnectionFailure(true);
		final OkHttpClient httpClient = ok.build();

		for (int i = 0; i < 50; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (active.get()) {
						Request.Builder reqb = new Request.Builder();
						reqb.url("http://localhost:" + ApplicationConfig.MOCK_PORT + "/v1/health_check");
						try (Response response = httpClient.newCall(reqb.get().build()).execute();) {
							// Only completed non-2xx responses add to errors; exceptions are
							// logged and never counted.
							if (!response.isSuccessful()) {
								errors.incrementAndGet();
							}
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						} finally {
							l.countDown();
							if (l.getCount() > 0) {
								System.out.println(l.getCount());
							}
						}
					}
				}
			}).start();
		}
		l.await();
		active.set(false);

		// Workers can still be mid-request after the latch reaches zero, and this pause lets them
		// finish before the tally is printed.
		Thread.sleep(1000);

		System.out.println("ERRORS ::: " + errors);
		// final shutdown:
		httpClient.dispatcher().executorService().shutdown();
		httpClient.connectionPool().evictAll();
	}
}
