/*
 * Tracks an outgoing publish until the broker acknowledges it. It pairs the caller's promise with
 * a retransmission operator for the publish and, for QoS 2 only, a second operator for a PUBREL
 * built in apply. PUBACK completes the promise and stops publish resends. PUBREC only stops them,
 * and PUBREL resending is then started separately until PUBCOMP stops it. remove fails the
 * promise, stops every operator and sets stopped, after which starting publish resends and
 * handling PUBCOMP do nothing.
 */
package io.gatling.mqtt.client

import scala.util.control.NoStackTrace

import io.netty.channel.EventLoop
import io.netty.handler.codec.mqtt._
import io.netty.util.concurrent.Promise

final class MqttPendingPublish(
    val messageId:                    Int,
    val future:                       Promise[Void],
    val message:                      MqttPublishMessage,
    val qos:                          MqttQoS,
    publishRetransmissionOperator:    RetransmissionOperator,
    pubrelRetransmissionOperator:     RetransmissionOperator
) {

  private[client] var sent           = false
  /**
   * Set only by remove. It guards startPublishRetransmissionTimer and onPubcompReceived but not
   * startPubrelRetransmissionTimer.
   */
  private var stopped: Boolean       = false

  private[client] def startPublishRetransmissionTimer(eventLoop: EventLoop): Unit =
    if (!stopped)
      publishRetransmissionOperator.start(eventLoop)

  private[client] def onPubackReceived(): Unit = {
    // trySuccess leaves the promise untouched if a duplicate PUBACK arrives or remove has already
    // failed it.
    future.trySuccess(null)
    publishRetransmissionOperator.stop()
  }

  /**
   * The broker holds a QoS 2 publish once it sends PUBREC: the publish is no longer resent.
   */
  private[client] def onPubrecReceived(): Unit =
    publishRetransmissionOperator.stop()

  private[client] def startPubrelRetransmissionTimer(eventLoop: EventLoop): Unit =
    // Only valid for QoS 2 publishes, because the PUBREL operator is null for every other QoS.
    pubrelRetransmissionOperator.start(eventLoop)

  private[client] def onPubcompReceived(): Unit =
    if (!stopped)
      pubrelRetransmissionOperator.stop()

  private[client] def remove(): Unit = {
    // If a PUBACK already completed the promise, tryFailure leaves it as a success.
    future.tryFailure(MqttPendingPublish.ClientClosedWhilePublishingException)
    publishRetransmissionOperator.stop()
    // only QoS.EXACTLY_ONCE publishes have a PUBREL operator
    if (pubrelRetransmissionOperator != null)
      pubrelRetransmissionOperator.stop()
    stopped = true
  }
}

object MqttPendingPublish {

  /**
   * One shared instance with no stack trace serves every removed publish.
   */
  private val ClientClosedWhilePublishingException = new Exception("Client closed while publishing") with NoStackTrace

  private val PubRelFixedHeader =
    // MQTT requires the PUBREL fixed header to carry QoS 1 flags even though PUBREL is not a
    // publish.
    new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 0)

  def apply(
      messageId:               Int,
      future:                  Promise[Void],
      message:                 MqttPublishMessage,
      qos:                     MqttQoS,
      resendDelay:             Long,
      resendBackoffMultiplier: Float,
      sendPacket:              MqttMessage => Unit
  ): MqttPendingPublish = {
    val operator =
      new RetransmissionOperator(
        message,
        resendDelay,
        resendBackoffMultiplier,
        sendPacket
      )

    val pubrelOperator =
      // At QoS 0 or 1 the PUBREL operator is null, which is why remove checks for null before
      // stopping it.
      if (qos == MqttQoS.EXACTLY_ONCE) {
        // Built once from the publish's packet id, so every retransmission resends the same PUBREL.
        val pubrelMessage = MqttMessageFactory.newMessage(PubRelFixedHeader, MqttMessageIdVariableHeader.from(messageId), null)
        new RetransmissionOperator(
          pubrelMessage,
          resendDelay,
          resendBackoffMultiplier,
          sendPacket
        )
      } else {
        null
      }

    new MqttPendingPublish(
      messageId,
      future,
      message,
      qos,
      operator,
      pubrelOperator
    )
  }
}
