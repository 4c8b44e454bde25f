/*
 * Settings of the MQTT protocol: MqttProtocol holds them, and Default gives the starting values
 * the DSL copies from. MqttProtocolKey turns a configured protocol into the MqttComponents that
 * actions look up from the scenario context.
 */
package io.gatling.mqtt.protocol

import java.net.InetSocketAddress

import scala.concurrent.duration._

import io.gatling.commons.model.Credentials
import io.gatling.core.protocol.{ Protocol, ProtocolKey }
import io.gatling.core.session.Expression
import io.gatling.mqtt.check.MessageCorrelator
import io.netty.handler.codec.mqtt.{ MqttQoS, MqttVersion }

import javax.net.ssl.KeyManagerFactory

object MqttProtocol {

  val MqttProtocolKey: ProtocolKey[MqttProtocol, MqttComponents] =
    // The components pair the protocol with the SSL settings of the core configuration.
    coreComponents => protocol => new MqttComponents(protocol, coreComponents.configuration.ssl)

  /**
   * Unless overridden, this means plain TCP to localhost:1883, MQTT 3.1.1, a clean session and a
   * 30-second keep-alive. It also means QoS 0 without retain, at most 3 reconnect attempts and no
   * correlator.
   */
  val Default: MqttProtocol = MqttProtocol(
    brokerAddress = new InetSocketAddress("localhost", 1883),
    useTls = false,
    perUserKeyManagerFactory = None,
    version = MqttVersion.MQTT_3_1_1,
    clientId = None,
    cleanSession = true,
    credentials = None,
    keepAlive = 30.seconds,
    qos = MqttQoS.AT_MOST_ONCE,
    retain = false,
    lastWill = None,
    reconnect = MqttReconnect(reconnectAttemptsMax = 3, reconnectDelay = 1.second, reconnectBackOffMultiplier = 1.5f),
    resend = MqttResend(resendDelay = 5.seconds, resendBackoffMultiplier = 1.5f),
    correlator = None,
    timeoutCheckInterval = 1.second,
    unmatchedInboundMessageBufferSize = 50
  )
}

/**
 * The QoS and retain overrides fall back to the protocol's own settings.
 */
final case class LastWill(topic: Expression[String], message: Expression[Array[Byte]], qosOverride: Option[MqttQoS], retainOverride: Option[Boolean])

/**
 * These settings are grouped so MqttProtocolBuilder can change one field with a nested copy and
 * keep the others.
 */
final case class MqttReconnect(reconnectAttemptsMax: Int, reconnectDelay: FiniteDuration, reconnectBackOffMultiplier: Float)

final case class MqttResend(resendDelay: FiniteDuration, resendBackoffMultiplier: Float)

/**
 * The protocol is immutable; every change through MqttProtocolBuilder is a copy, so a protocol
 * value can be shared between scenarios.
 */
final case class MqttProtocol(
    brokerAddress: InetSocketAddress,
    useTls: Boolean,
    perUserKeyManagerFactory: Option[Long => KeyManagerFactory],
    version: MqttVersion,
    clientId: Option[Expression[String]],
    cleanSession: Boolean,
    credentials: Option[Expression[Credentials]],
    keepAlive: FiniteDuration,
    qos: MqttQoS,
    retain: Boolean,
    lastWill: Option[LastWill],
    reconnect: MqttReconnect,
    resend: MqttResend,
    correlator: Option[MessageCorrelator],
    timeoutCheckInterval: FiniteDuration,
    unmatchedInboundMessageBufferSize: Int
) extends Protocol
