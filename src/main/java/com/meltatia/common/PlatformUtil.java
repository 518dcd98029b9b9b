package com.meltatia.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Facts about the running application and the host it runs on.
 */
public abstract class PlatformUtil {

	/**
	 * The application name and the project's version, which the build writes into
	 * version.properties; for example "meltatia-netty:1.0.0".
	 */
	public static String version(Supplier<String> appName) throws IOException {
		Properties props = new Properties();
		try (InputStream in = PlatformUtil.class.getResourceAsStream("/version.properties")) {
			props.load(in);
		}
		return appName.get() + ":" + props.getProperty("version");
	}
	/**
	 * A TCP port that is free at the time of the call.
	 */
	public static int findAvailableTcpPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	/**
	 * The first IPv4 address of an interface that is up and not loopback, else the loopback
	 * address.
	 */
	public static String detectIp() throws SocketException {
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (nic.isUp() && !nic.isLoopback()) {
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
	private PlatformUtil() {
	}
}
