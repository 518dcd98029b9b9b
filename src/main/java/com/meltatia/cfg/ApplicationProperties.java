/*
 * Builds every setting through setting, which looks its key up in the one Properties object at
 * each get() and parses it, or returns the default when the key is absent. Nothing is cached, so a
 * change made to the Properties after construction, as a test does through
 * ApplicationConfig.factory(), shows on the next get(). Both constructors end up reading the same
 * Properties object that ApplicationConfig fills.
 */
package com.meltatia.cfg;

import com.meltatia.common.PlatformUtil;

import java.net.SocketException;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Typed settings. Each one reads its key from the properties on every get(), else its default.
 */
public class ApplicationProperties {

	public static final String APP_DEV_MODE_KEY = "app.dev.mode";
	public static final String CLOUD_APP_PORT_KEY = "cloud.app.port";

	private final Properties props;

	/**
	 * Boolean.valueOf gives true only for a case-insensitive "true", so any other text turns the
	 * flag off instead of failing.
	 */
	public final Supplier<Boolean> APP_DEV_MODE = setting(APP_DEV_MODE_KEY, false, Boolean::valueOf);
	public final Supplier<String> CLOUD_APP_NAME = setting("cloud.app.name", "meltatia-netty", Function.identity());
	/**
	 * Integer.valueOf throws NumberFormatException at get() for non-numeric text, not when this
	 * object is built; the same holds for every integer setting.
	 */
	public final Supplier<Integer> CLOUD_APP_PORT = setting(CLOUD_APP_PORT_KEY, 8080, Integer::valueOf);
	public final Supplier<Integer> HTTP_INITIAL_LINE_MAX_SIZE = setting("http.initial.line.max.size", 4096, Integer::valueOf);
	public final Supplier<Integer> HTTP_HEADER_MAX_SIZE = setting("http.header.max.size", 8192, Integer::valueOf);
	public final Supplier<Integer> HTTP_CHUNK_MAX_SIZE = setting("http.chunk.max.size", 8192, Integer::valueOf);
	public final Supplier<Integer> HTTP_REQUEST_MAX_SIZE = setting("http.request.max.size", 1024 * 1024, Integer::valueOf);
	public final Supplier<Integer> TCP_MAX_FRAME_SIZE = setting("tcp.max.frame.size", 1024 * 1024, Integer::valueOf);
	/**
	 * Whether responses carry the netty versions header.
	 */
	public final Supplier<Boolean> NETTY_VERSION_SEND_HTTP_HEADER = setting("netty.version.send.http.header", true, Boolean::valueOf);
	public final Supplier<String> NETTY_VERSION_HTTP_HEADER_NAME = setting("netty.version.http.header.name", "X-Netty-Version", Function.identity());
	public final Supplier<Integer> NETTY_ACCEPTOR_POOL_SIZE = setting("netty.acceptor.pool.size", 1, Integer::valueOf);
	/**
	 * The default is fixed once, when this object is built, from the JVM's processor count at that
	 * moment.
	 */
	public final Supplier<Integer> NETTY_WORKER_POOL_SIZE = setting("netty.worker.pool.size", Runtime.getRuntime().availableProcessors(), Integer::valueOf);
	public final Supplier<Integer> TCP_SOCKET_BACKLOG = setting("tcp.socket.backlog", 128, Integer::valueOf);
	public final Supplier<Boolean> TCP_KEEP_ALIVE = setting("tcp.keep.alive", true, Boolean::valueOf);
	public final Supplier<Boolean> TCP_NO_DELAY = setting("tcp.no.delay", true, Boolean::valueOf);

	public ApplicationProperties(ApplicationConfig cfg) {
		this(cfg.factory());
	}
	public ApplicationProperties(Properties props) {
		this.props = Objects.requireNonNull(props);
	}

	public boolean isDevMode() {
		return APP_DEV_MODE.get();
	}
	public String externalIp() throws SocketException {
		return PlatformUtil.detectIp();
	}
	/**
	 * Only a missing key selects the default; any value present is handed to parse, whatever it
	 * holds.
	 */
	private <T> Supplier<T> setting(String key, T defaultValue, Function<String, T> parse) {
		return () -> {
			String value = props.getProperty(key);
			return Objects.isNull(value) ? defaultValue : parse.apply(value);
		};
	}
}
