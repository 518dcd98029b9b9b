package com.meltatia.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelPipeline;

public interface PipelineConfigurator {

	void configure(ChannelPipeline pipeline) throws Exception;

	/**
	 * give a chance to tune custom server socket options here...
	 * 
	 * @param server
	 *            Netty server bootstrap instance
	 */
	default void configure(ServerBootstrap server) throws Exception {
	}
}
