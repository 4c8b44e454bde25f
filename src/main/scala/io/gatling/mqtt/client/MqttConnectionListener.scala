/*
 * Callbacks for each stage of a connection: the TCP connect attempt and its outcome, the TLS
 * handshake and its outcome, the MQTT CONNECT result and disconnection, plus a handler for channel
 * statistics.
 */
package io.gatling.mqtt.client

import io.netty.channel.ChannelHandler
import io.netty.handler.codec.mqtt.MqttConnectReturnCode

trait MqttConnectionListener {

  def onTcpConnectAttempt(): Unit
  def channelStatsHandler: ChannelHandler
  def onTcpConnectSuccess(): Unit
  def onTcpConnectFailure(cause: Throwable): Unit
  def onTlsHandshakeAttempt(): Unit
  def onTlsHandshakeSuccess(): Unit
  def onTlsHandshakeFailure(cause: Throwable): Unit
  def onMqttConnectSuccess(): Unit
  def onMqttConnectFailure(code: MqttConnectReturnCode): Unit
  def onDisconnected(): Unit
}
