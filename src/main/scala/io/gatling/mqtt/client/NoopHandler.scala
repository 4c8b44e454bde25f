/*
 * Sharable duplex handler that forwards writes unchanged, so one instance can serve many
 * pipelines.
 */
package io.gatling.mqtt.client

import io.netty.channel.{ ChannelDuplexHandler, ChannelHandlerContext, ChannelPromise }

object NoopHandler extends ChannelDuplexHandler {
  override def isSharable(): Boolean = true

  override def write(ctx: ChannelHandlerContext, msg: scala.Any, promise: ChannelPromise): Unit = {
    super.write(ctx, msg, promise)
  }
}
