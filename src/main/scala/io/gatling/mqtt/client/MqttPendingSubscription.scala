/*
 * Tracks an outgoing subscribe until the SUBACK arrives. It holds the caller's promise, a timeout
 * task and a retransmission operator that resends the subscribe message. startRetransmitTimer
 * starts resending only once sent is true and remove has not run. A SUBACK completes the promise
 * and cancels both the timeout and the resending. remove cancels both without completing the
 * promise.
 */
package io.gatling.mqtt.client

import io.netty.channel.EventLoop
import io.netty.handler.codec.mqtt._
import io.netty.util.concurrent.{ Promise, ScheduledFuture }

final class MqttPendingSubscription(
    val future:                 Promise[Void],
    val timeout:                ScheduledFuture[_],
    val topic:                  String,
    val subscribeMessage:       MqttSubscribeMessage,
    retransmissionOperator:     RetransmissionOperator
) {

  private[client] var sent             = false
  private var stopped: Boolean         = false

  private[client] def startRetransmitTimer(eventLoop: EventLoop): Unit =
    // If sent is still false, nothing starts and the call is not retried here.
    if (!stopped && sent) {
      retransmissionOperator.start(eventLoop)
    }

  private[client] def onSubackReceived(): Unit = {
    future.trySuccess(null)
    // Passing true allows the timeout task to be interrupted if it is already running.
    timeout.cancel(true)
    retransmissionOperator.stop()
  }

  private[client] def remove(): Unit = {
    timeout.cancel(true)
    retransmissionOperator.stop()
    stopped = true
  }
}

object MqttPendingSubscription {

  def apply(
      future:                  Promise[Void],
      timeout:                 ScheduledFuture[_],
      topic:                   String,
      subscribeMessage:        MqttSubscribeMessage,
      resendDelay:             Long,
      resendBackoffMultiplier: Float,
      sendPacket:              MqttMessage => Unit
  ): MqttPendingSubscription = {
    val operator =
      new RetransmissionOperator(
        subscribeMessage,
        resendDelay,
        resendBackoffMultiplier,
        sendPacket
      )

    new MqttPendingSubscription(
      future,
      timeout,
      topic,
      subscribeMessage,
      operator
    )
  }
}
