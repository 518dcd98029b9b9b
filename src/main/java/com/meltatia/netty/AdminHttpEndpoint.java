/*
 * Builds a plain Netty HTTP pipeline for admin requests: bytes are decoded, decompressed and
 * aggregated into one FullHttpRequest, which an inline handler matches by method and exact URI
 * against five fixed /v1 paths. Replies go back out through the response encoder and compressor.
 * Requests carrying X-Forwarded-For get only the version path; any other such request gets 403.
 * Paths that match nothing fall to handle, which subclasses can override and whose default answers
 * 501.
 */
package com.meltatia.netty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.boot.AbstractBootstrapAware;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.logging.LoggingHandler;

import org.apache.commons.lang3.StringUtils;

public class AdminHttpEndpoint extends AbstractBootstrapAware implements PipelineConfigurator {

	@Override
	public void configure(final ChannelPipeline pipeline) {
		// One mapper per configured pipeline, shared by the health check and metrics replies of
		// every request on this channel.
		final ObjectMapper mapper = new ObjectMapper();

		// Added first so that, in dev mode, it logs raw traffic before any decoding.
		if ( bootstrap.isDevMode() )
			pipeline.addFirst( "logging", //
					new LoggingHandler() );

		pipeline.addLast( new HttpRequestDecoder() );
		pipeline.addLast( new HttpContentDecompressor() );

		// Caps the aggregated request body at TCP_MAX_FRAME_SIZE bytes, so the handler below sees
		// only whole requests.
		pipeline.addLast( new HttpObjectAggregator( bootstrap.props().TCP_MAX_FRAME_SIZE.get() ) );

		pipeline.addLast( new HttpResponseEncoder() );
		pipeline.addLast( new HttpContentCompressor() );

		pipeline.addLast( new ChannelInboundHandlerAdapter() {

			@Override
			public void channelRead(final ChannelHandlerContext ctx, final Object obj) throws Exception {
				if ( obj instanceof FullHttpRequest ) {
					final FullHttpRequest req = (FullHttpRequest) obj;
					final HttpMethod method = req.method();
					final String uri = req.uri();
					// Only the header's presence counts; its value is not read.
					final boolean forwarded = req.headers().contains( "X-Forwarded-For" );

					final String versionPath = "/v1/version";
					final String threadDumpPath = "/v1/thread_dump";
					final String healthCheckPath = "/v1/health_check";
					final String metricsPath = "/v1/metrics";
					final String ipPath = "/v1/ip";

					try {
						// Checked before the forwarded test and sent without closing the
						// connection, unlike every other reply here.
						if ( HttpMethod.GET == method && StringUtils.equals( versionPath, uri ) )
							ctx.writeAndFlush( HttpUtil.version( bootstrap.release() ) );
						else if ( forwarded ) {
							final DefaultFullHttpResponse resp = new DefaultFullHttpResponse( HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN );
							ctx.writeAndFlush( resp ).addListener( ChannelFutureListener.CLOSE );
						}
						else if ( HttpMethod.GET == method && StringUtils.equals( threadDumpPath, uri ) )
							ctx.writeAndFlush( HttpUtil.threadDump() ).addListener( ChannelFutureListener.CLOSE );
						else if ( HttpMethod.GET == method && StringUtils.equals( healthCheckPath, uri ) )
							ctx.writeAndFlush( HttpUtil.healthcheck( bootstrap.healthCheckRegistry().runHealthChecks(), mapper ) ).addListener( ChannelFutureListener.CLOSE );
						else if ( HttpMethod.GET == method && StringUtils.equals( metricsPath, uri ) )
							ctx.writeAndFlush( HttpUtil.toJsonOK( mapper.writeValueAsString( bootstrap.metricRegistry() ) ) ).addListener( ChannelFutureListener.CLOSE );
						else if ( HttpMethod.GET == method && StringUtils.equals( ipPath, uri ) )
							ctx.writeAndFlush( HttpUtil.ip( bootstrap.props() ) ).addListener( ChannelFutureListener.CLOSE );
						else if ( !handle( ctx, req ) ) {
							final DefaultFullHttpResponse resp = new DefaultFullHttpResponse( HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND );
							ctx.writeAndFlush( resp ).addListener( ChannelFutureListener.CLOSE );
						}
					}
					finally {
						// Releases the reference-counted aggregated request after every route,
						// including when a route throws, so handle must not keep req or its
						// content after returning.
						req.release();
					}
				}
				else
					super.channelRead( ctx, obj );
			}

			@Override
			public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
				// Flushes any writes still queued when the read batch ends.
				ctx.flush();
			}

			@Override
			public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
				// Logs the failure, replies 500 and closes the channel.
				logger.error( cause.getMessage(), cause );
				ctx.writeAndFlush( HttpUtil.replyWithInternalServerError( cause ) ).addListener( ChannelFutureListener.CLOSE );
			}
		} );
	}

	/**
	 * Fallback for unmatched paths; returning false makes the caller send 404. Here it logs the
	 * request at trace level, replies 501 Not Implemented and closes the connection.
	 */
	protected boolean handle(final ChannelHandlerContext ctx, final FullHttpRequest req) throws Exception {
		final ByteBuf buff = req.content();
		logger.trace( "req={}, buff={}", req, buff );
		ctx.writeAndFlush( new DefaultFullHttpResponse( HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_IMPLEMENTED ) ).addListener( ChannelFutureListener.CLOSE );
		return true;
	}
}
