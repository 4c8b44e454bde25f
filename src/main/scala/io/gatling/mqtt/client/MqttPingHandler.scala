/*
 * Netty inbound handler that keeps an MQTT connection alive. It answers each incoming PINGREQ with
 * a PINGRESP, and on a writer-idle event sends its own PINGREQ and schedules a
 * DISCONNECT-and-close after keepAliveSeconds. A matching PINGRESP cancels that scheduled
 * disconnect. The mutable scheduledPingResp links sending and receiving, and the timer runs on the
 * channel's own event loop. Messages other than pings pass down the pipeline unchanged.
 */
package io.gatling.mqtt.client

import java.util.concurrent.TimeUnit

import io.netty.channel.ChannelFutureListener._
import io.netty.channel._
import io.netty.handler.codec.mqtt.MqttMessageType._
import io.netty.handler.codec.mqtt.MqttQoS._
import io.netty.handler.codec.mqtt._
import io.netty.handler.timeout.IdleState._
import io.netty.handler.timeout.IdleStateEvent
import io.netty.util.ReferenceCountUtil
import io.netty.util.concurrent.ScheduledFuture

object MqttPingHandler {

  /**
   * Header-only messages with a null variable header and a null payload, built once and written
   * for every ping, response and disconnect.
   */
  private val PingRequestMessage = MqttMessageFactory.newMessage(new MqttFixedHeader(PINGREQ, false, AT_MOST_ONCE, false, 0), null, null)
  private val PingResponseMessage = MqttMessageFactory.newMessage(new MqttFixedHeader(PINGRESP, false, AT_MOST_ONCE, false, 0), null, null)
  private val DisconnectMessage = MqttMessageFactory.newMessage(new MqttFixedHeader(DISCONNECT, false, AT_MOST_ONCE, false, 0), null, null)
}

final class MqttPingHandler(keepAliveSeconds: Long) extends ChannelInboundHandlerAdapter {

  import MqttPingHandler._

  /**
   * Pending disconnect task, or null when none is armed, so at most one deadline is pending at a
   * time.
   */
  private var scheduledPingResp: ScheduledFuture[_] = _

  override def channelRead(ctx: ChannelHandlerContext, msg: Any): Unit = {
    msg match {
      case mqttMessage: MqttMessage =>
        mqttMessage.fixedHeader.messageType match {
          case PINGREQ =>
            // Pings are consumed here rather than forwarded, so their payload is released; release
            // does nothing for a payload that isn't reference-counted.
            ReferenceCountUtil.release(mqttMessage.payload)
            handlePingReq(ctx)

          case PINGRESP =>
            ReferenceCountUtil.release(mqttMessage.payload)
            handlePingResp()

          case _ =>
            ctx.fireChannelRead(msg)
        }
      case _ =>
        ctx.fireChannelRead(msg)
    }
  }

  @throws[Exception]
  override def userEventTriggered(ctx: ChannelHandlerContext, evt: Any): Unit = {
    // Passes the event on first, so later handlers still see it.
    super.userEventTriggered(ctx, evt)
    evt match {
      // Only writer idleness triggers a ping; reader-idle and all-idle events are ignored.
      case e: IdleStateEvent if e.state == WRITER_IDLE => sendPingReq(ctx)
      case _ =>
    }
  }

  // disconnects if no ping response cancels the scheduled task within keepAliveSeconds
  private def sendPingReq(ctx: ChannelHandlerContext): Unit =
    if (ctx.channel.isActive) {
      ctx.writeAndFlush(PingRequestMessage)
      // A second ping sent before any response keeps the first deadline instead of extending it.
      if (scheduledPingResp == null) {
        scheduledPingResp = ctx.channel.eventLoop.schedule(new Runnable {
          override def run(): Unit =
            if (ctx.channel.isActive) {
              // The CLOSE listener shuts the channel once the DISCONNECT write completes.
              ctx.writeAndFlush(DisconnectMessage).addListener(CLOSE)
            }
        }, keepAliveSeconds, TimeUnit.SECONDS)
      }
    }

  private def handlePingReq(ctx: ChannelHandlerContext): Unit =
    if (ctx.channel.isActive) {
      ctx.writeAndFlush(PingResponseMessage)
    }

  private def handlePingResp(): Unit =
    // Ignores a response when no deadline is armed or the disconnect has already run.
    if (scheduledPingResp != null && !scheduledPingResp.isCancelled && !scheduledPingResp.isDone) {
      scheduledPingResp.cancel(true)
      // Cleared so the next ping arms a fresh deadline.
      scheduledPingResp = null
    }
}
