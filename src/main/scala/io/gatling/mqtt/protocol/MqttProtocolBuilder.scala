/*
 * DSL for configuring MqttProtocol: each setter applies one copy to the current protocol through
 * modify and wraps the result in a new Mqtt. Chains like broker(...).qos(...) therefore build up
 * settings without changing earlier values. Expression-typed settings stay unresolved here and are
 * evaluated per session later. correlateBy builds a MessageCorrelator from a single check used in
 * both text and buffer form.
 */
package io.gatling.mqtt.protocol

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.model.Credentials
import io.gatling.core.check.{ Check, CheckBuilder, CheckMaterializer }
import io.gatling.core.session.Expression
import io.gatling.mqtt.action.Mqtt
import io.gatling.mqtt.check.MessageCorrelator
import io.netty.buffer.ByteBuf
import io.netty.handler.codec.mqtt.{ MqttQoS, MqttVersion }

import javax.net.ssl.KeyManagerFactory

/**
 * Every setter returns a new Mqtt over the changed protocol.
 */
trait MqttProtocolBuilder {

  /**
   * This is the protocol the next setter starts from.
   */
  def mqttProtocol: MqttProtocol

  private def modify(f: MqttProtocol => MqttProtocol): Mqtt = Mqtt(f(mqttProtocol))

  /**
   * The address is created here, so the hostname is looked up when the setter is called, not when
   * users connect.
   */
  def broker(hostname: String, port: Int): Mqtt = modify(_.copy(brokerAddress = new InetSocketAddress(hostname, port)))
  def useTls(useTls: Boolean): Mqtt = modify(_.copy(useTls = useTls))
  def perUserKeyManagerFactory(factory: Long => KeyManagerFactory): Mqtt = modify(_.copy(perUserKeyManagerFactory = Some(factory)))
  def mqttVersion(version: MqttVersion): Mqtt = modify(_.copy(version = version))
  def clientId(clientId: Expression[String]): Mqtt = modify(_.copy(clientId = Some(clientId)))
  def cleanSession(cleanSession: Boolean): Mqtt = modify(_.copy(cleanSession = cleanSession))
  def credentials(userName: Expression[String], password: Expression[String]): Mqtt =
    // The username resolves first. A failure from either expression, such as a missing attribute,
    // becomes the credentials' failure and no Credentials is built.
    modify(_.copy(credentials = Some(session => for { u <- userName(session); p <- password(session) } yield Credentials(u, p))))
  def keepAlive(keepAlive: FiniteDuration): Mqtt = modify(_.copy(keepAlive = keepAlive))
  def qos(qos: MqttQoS): Mqtt = modify(_.copy(qos = qos))
  def retain(retain: Boolean): Mqtt = modify(_.copy(retain = retain))
  def lastWill(topic: Expression[String], message: Expression[String], qos: Option[MqttQoS] = None, retain: Option[Boolean] = None): Mqtt =
    // The message expression is wrapped so that its result is encoded as UTF-8 bytes for each
    // session; None for qos or retain keeps the protocol's value.
    modify(_.copy(lastWill = Some(LastWill(topic, message.andThen(_.map(_.getBytes(UTF_8))), qos, retain))))
  /**
   * Reconnect and resend settings are nested copies, so changing one field leaves its siblings,
   * such as the delay and multiplier, as they were.
   */
  def reconnectAttemptsMax(attempts: Int): Mqtt = modify(p => p.copy(reconnect = p.reconnect.copy(reconnectAttemptsMax = attempts)))
  def reconnectDelay(delay: FiniteDuration): Mqtt = modify(p => p.copy(reconnect = p.reconnect.copy(reconnectDelay = delay)))
  def reconnectBackoffMultiplier(multiplier: Float): Mqtt = modify(p => p.copy(reconnect = p.reconnect.copy(reconnectBackOffMultiplier = multiplier)))
  def resendDelay(delay: FiniteDuration): Mqtt = modify(p => p.copy(resend = p.resend.copy(resendDelay = delay)))
  def resendBackoffMultiplier(multiplier: Float): Mqtt = modify(p => p.copy(resend = p.resend.copy(resendBackoffMultiplier = multiplier)))
  def timeoutCheckInterval(interval: FiniteDuration): Mqtt = modify(_.copy(timeoutCheckInterval = interval))
  def unmatchedInboundMessageBufferSize(size: Int): Mqtt = modify(_.copy(unmatchedInboundMessageBufferSize = size))

  /**
   * The check extracts the correlation id from both the published payloads and the received ones.
   */
  def correlateBy[T, P](check: CheckBuilder[T, P])(implicit
      textMaterializer: CheckMaterializer[T, Check[String], String, P],
      bufferMaterializer: CheckMaterializer[T, Check[ByteBuf], ByteBuf, P]
  ): Mqtt =
    // Both checks come from the same builder, so a published text payload and a received buffer
    // are read the same way.
    modify(_.copy(correlator = Some(MessageCorrelator(textMaterializer.materialize(check), bufferMaterializer.materialize(check)))))
}
