/*
 * Runs a Netty server as a Spring SmartLifecycle bean, so the container starts and stops it along
 * with the application context. start creates the acceptor and worker event loop groups, lets
 * configure (which subclasses extend) apply socket options and handlers, then binds the port and
 * waits for the bind to finish. stop shuts down both groups and waits for the server channel to
 * close, and isRunning reports the flag that start and stop set.
 */
package com.meltatia.netty;

import com.meltatia.cfg.ApplicationProperties;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.SmartLifecycle;

public abstract class NettyChannel implements SmartLifecycle {

	private static final Logger log = LoggerFactory.getLogger(NettyChannel.class);
	protected final ApplicationProperties props;
	protected final int port;
	private boolean running;
	private ServerBootstrap nettyBootstrap;
	private NioEventLoopGroup bossGroup;
	private NioEventLoopGroup workerGroup;
	private Channel channel;

	protected NettyChannel(ApplicationProperties props, int port) {
		this.props = Objects.requireNonNull(props);
		this.port = port;
	}

	@Override
	public void start() {
		try {
			bossGroup = new NioEventLoopGroup(props.NETTY_ACCEPTOR_POOL_SIZE.get());
			workerGroup = new NioEventLoopGroup(props.NETTY_WORKER_POOL_SIZE.get());
			// The groups must exist before configure runs, because configure passes them to the
			// bootstrap.
			nettyBootstrap = new ServerBootstrap();

			// sync blocks until the bind completes and rethrows a bind failure, which the catch
			// below turns into a BeanInitializationException.
			channel = configure(nettyBootstrap)
					.bind(port)
					.sync()
					.channel();

			running = true;
			log.info("netty server is up and running on={} port", port);
		} catch (Exception err) {
			// Both groups are shut down again, so a failed bind leaves no event loop threads.
			stop();
			throw new BeanInitializationException(err.getMessage(), err);
		}
	}
	@Override
	public void stop() {
		if (Objects.nonNull(bossGroup)) {
			log.debug("shutting down boss thread pool of '{}' now", bossGroup.executorCount());
			bossGroup.shutdownGracefully();
		}
		if (Objects.nonNull(workerGroup)) {
			log.debug("shutting down worker thread pool of '{}' now", workerGroup.executorCount());
			workerGroup.shutdownGracefully();
		}
		// Waits until the server channel is closed, which the group shutdowns above bring about.
		if (Objects.nonNull(channel)) {
			try {
				channel.closeFuture().sync();
			} catch (InterruptedException err) {
				// The interrupt is rethrown unchecked, so the running flag is not reset when this
				// wait is interrupted.
				ExceptionUtils.wrapAndThrow(err);
			}
		}

		running = false;
	}
	@Override
	public boolean isRunning() {
		return running;
	}
	protected ServerBootstrap configure(ServerBootstrap server) {
		return server.channel(NioServerSocketChannel.class)
				.group(bossGroup, workerGroup)
				.option(ChannelOption.SO_BACKLOG, props.TCP_SOCKET_BACKLOG.get())
				.option(ChannelOption.SO_REUSEADDR, props.APP_DEV_MODE.get())
				.childOption(ChannelOption.SO_KEEPALIVE, props.TCP_KEEP_ALIVE.get())
				.childOption(ChannelOption.TCP_NODELAY, props.TCP_NO_DELAY.get());
	}
	protected WebSocketServerProtocolConfig.Builder webSocketConfig() {
		// Builder defaults for WebSocket subclasses: frames may be as large as the HTTP request
		// limit, any path that starts with the configured one is upgraded, frames with the wrong
		// masking are rejected, close frames are answered automatically, pong frames are dropped
		// before they reach handlers, and extensions are allowed.
		WebSocketServerProtocolConfig.Builder wspcb = WebSocketServerProtocolConfig.newBuilder();
		wspcb.maxFramePayloadLength(props.HTTP_REQUEST_MAX_SIZE.get());
		wspcb.checkStartsWith(true);
		wspcb.allowMaskMismatch(false);
		wspcb.handleCloseFrames(true);
		wspcb.dropPongFrames(true);
		wspcb.allowExtensions(true);
		return wspcb;
	}
}
