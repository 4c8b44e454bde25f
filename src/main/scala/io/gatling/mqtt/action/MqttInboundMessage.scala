/*
 * Holds a received PUBLISH message as plain fields. The factory pairs the receive timestamp with
 * the fixed and variable headers, and turns the payload buffer into a byte array.
 */
package io.gatling.mqtt.action

import java.nio.charset.StandardCharsets
import io.gatling.netty.util.ByteBufUtils.byteBuf2Bytes

import io.netty.handler.codec.mqtt.{ MqttFixedHeader, MqttPublishVariableHeader, MqttPublishMessage }

object MqttInboundMessage {
  def of(timestamp: Long, message: MqttPublishMessage) = new MqttInboundMessage(
    timestamp,
    message.fixedHeader,
    message.variableHeader,
    byteBuf2Bytes(message.payload)
  )
}

final class MqttInboundMessage(
                                val timestamp: Long,
                                val fixedHeader: MqttFixedHeader,
                                val variableHeader: MqttPublishVariableHeader,
                                val payload: Array[Byte]
                              ) {
  /**
   * Decoded only on first use, which includes toString. Malformed UTF-8 bytes become replacement
   * characters rather than raising an error.
   */
  lazy val payloadUtf8String: String = new String(payload, StandardCharsets.UTF_8)

  override def toString =
    s"MqttInboundMessage(timestamp=$timestamp, fixedHeader=$fixedHeader, variableHeader=$variableHeader, payload=$payloadUtf8String)"
}
