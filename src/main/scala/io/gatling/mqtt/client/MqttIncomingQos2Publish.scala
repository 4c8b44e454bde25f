/*
 * Keeps a copy of an incoming exactly-once publish while its handshake is still open, along with a
 * retransmission operator that resends the message given to apply. startPubrecRetransmitTimer
 * starts the resending on the given event loop, and onPubrelReceived or remove stops it.
 * incomingPublish rebuilds a publish message from the stored headers and bytes.
 */
package io.gatling.mqtt.client

import io.gatling.netty.util.ByteBufUtils
import io.netty.buffer.Unpooled
import io.netty.channel.EventLoop
import io.netty.handler.codec.mqtt.{ MqttFixedHeader, MqttMessage, MqttPublishMessage, MqttPublishVariableHeader }

// This is analog to MqttPendingPublish for tracking incoming QoS.EXACTLY_ONCE publishes
final class MqttIncomingQos2Publish(
    mqttFixedHeader:        MqttFixedHeader,
    variableHeader:         MqttPublishVariableHeader,
    payload:                Array[Byte],
    retransmissionOperator: RetransmissionOperator
) {
  private[client] def startPubrecRetransmitTimer(eventLoop: EventLoop): Unit =
    retransmissionOperator.start(eventLoop)

  private[client] def onPubrelReceived(): Unit =
    retransmissionOperator.stop()

  private[client] def remove(): Unit =
    retransmissionOperator.stop()

  /**
   * Each call wraps the same stored array in a new buffer without copying it, so every message
   * returned shares those bytes.
   */
  def incomingPublish: MqttPublishMessage = new MqttPublishMessage(mqttFixedHeader, variableHeader, Unpooled.wrappedBuffer(payload))
}

object MqttIncomingQos2Publish {
  /**
   * resendDelay and backoff go to the operator unchanged.
   */
  def apply(
      incomingPublish: MqttPublishMessage,
      originalMessage: MqttMessage,
      resendDelay:     Long,
      backoff:         Float,
      sendPacket:      MqttMessage => Unit
  ): MqttIncomingQos2Publish =
    // the payload is copied so that it stays available during the QoS.EXACTLY_ONCE flow
    new MqttIncomingQos2Publish(
      incomingPublish.fixedHeader,
      incomingPublish.variableHeader,
      ByteBufUtils.byteBuf2Bytes(incomingPublish.payload),
      new RetransmissionOperator(
        originalMessage,
        resendDelay,
        backoff,
        sendPacket
      )
    )
}
