/*
 * Tracks an outgoing unsubscribe with the caller's promise and a retransmission operator that
 * resends the unsubscribe message. Resending starts unless remove has already run, and either
 * UNSUBACK or remove stops it. No method here completes the promise.
 */
package io.gatling.mqtt.client

import io.netty.channel.EventLoop
import io.netty.handler.codec.mqtt._
import io.netty.util.concurrent.Promise

final class MqttPendingUnsubscription(
    val future:                 Promise[Void],
    val topic:                  String,
    retransmissionOperator:     RetransmissionOperator
) {

  private var stopped: Boolean = false

  private[client] def startRetransmissionTimer(eventLoop: EventLoop): Unit =
    if (!stopped) {
      retransmissionOperator.start(eventLoop)
    }

  private[client] def onUnsubackReceived(): Unit =
    // Unlike remove, this does not set stopped, so a later call to startRetransmissionTimer would
    // resume resending.
    retransmissionOperator.stop()

  private[client] def remove(): Unit = {
    retransmissionOperator.stop()
    stopped = true
  }
}

object MqttPendingUnsubscription {

  def apply(
      future:                  Promise[Void],
      topic:                   String,
      unsubscribeMessage:      MqttUnsubscribeMessage,
      resendDelay:             Long,
      resendBackoffMultiplier: Float,
      sendPacket:              MqttMessage => Unit
  ): MqttPendingUnsubscription = {
    val operator =
      new RetransmissionOperator(
        unsubscribeMessage,
        resendDelay,
        resendBackoffMultiplier,
        sendPacket
      )

    new MqttPendingUnsubscription(
      future,
      topic,
      operator
    )
  }
}
