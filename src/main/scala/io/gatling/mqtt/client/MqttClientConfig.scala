/*
 * Builds the settings for one MQTT client connection. The companion apply combines the explicit
 * connection arguments with the protocol-wide version, clean-session, reconnect and resend
 * settings, takes an optional SSL context from the session, and generates a client id when none is
 * given. It also sets reconnect to true. The case class then turns that SSL context into a Netty
 * SslHandler for client use, optionally sending the host name through SNI and limiting how long
 * the handshake may take.
 */
package io.gatling.mqtt.client

import java.net.InetSocketAddress
import java.util.concurrent.ThreadLocalRandom.{ current => random }

import io.gatling.commons.model.Credentials
import io.gatling.core.session.Session
import io.gatling.mqtt.protocol.MqttProtocol
import io.gatling.mqtt.ssl.SslContextSupport
import io.gatling.shared.util.StringBuilderPool
import io.netty.buffer.ByteBufAllocator
import io.netty.handler.codec.mqtt.MqttVersion
import io.netty.handler.ssl.{SslContext, SslHandler}

object MqttClientConfig {

  private val stringBuilderPool = new StringBuilderPool
  private val randomClientIdChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray

  /**
   * Appends eight characters, each drawn from the 62 letters and digits, to a fixed prefix, giving
   * for example the prefix followed by "aZ3k9QpL". It fills a pooled StringBuilder and returns its
   * text through toString.
   */
  private def randomClientId: String = {
    val idRoot = "netty-io.gatling.mqtt/"
    val sb = stringBuilderPool.get.append(idRoot)

    val limit = 8
    var index = 0
    while (index < limit) {
      sb.append(randomClientIdChars(random.nextInt(randomClientIdChars.length)))
      index += 1
    }

    sb.toString
  }

  /**
   * Removes one trailing dot from a fully qualified name, so "broker.example." becomes
   * "broker.example" while "broker.example" stays as it is. An empty hostname makes charAt(-1)
   * throw StringIndexOutOfBoundsException.
   */
  private def domain(hostname: String): String = {
    val fqdnLength = hostname.length - 1
    if (hostname.charAt(fqdnLength) == '.') // fqdn
      hostname.substring(0, fqdnLength)
    else
      hostname
  }

  // Builds a config from explicit settings plus the protocol and session
  def apply(
      clientId: Option[String],
      credentials: Option[Credentials],
      connectTimeoutMillis: Int,
      keepAliveSeconds: Int,
      remoteAddress: InetSocketAddress,
      enableSni: Boolean,
      handshakeTimeoutMillis: Long,
      lastWill: Option[MqttLastWill],
      session: Session,
      mqttProtocol: MqttProtocol
  ) = new MqttClientConfig(
    protocolVersion = mqttProtocol.version,
    credentials = credentials,
    clientId = clientId.getOrElse(randomClientId),
    connectTimeoutMillis = connectTimeoutMillis,
    keepAliveSeconds = keepAliveSeconds,
    cleanSession = mqttProtocol.cleanSession,
    lastWill = lastWill,
    remoteAddress = remoteAddress,
    sslContext = SslContextSupport.sslContext(session),
    enableSni = enableSni,
    handshakeTimeoutMillis = handshakeTimeoutMillis,
    reconnect = true,
    maxReconnectAttempts = mqttProtocol.reconnect.reconnectAttemptsMax,
    reconnectDelay = mqttProtocol.reconnect.reconnectDelay.toMillis,
    reconnectBackoffMultiplier = mqttProtocol.reconnect.reconnectBackOffMultiplier,
    resendDelay = mqttProtocol.resend.resendDelay.toMillis,
    resendBackoffMultiplier = mqttProtocol.resend.resendBackoffMultiplier
  )
}

/**
 * Represents a Mqtt Connection config
 *
 */
final case class MqttClientConfig(
    protocolVersion: MqttVersion,
    credentials: Option[Credentials],
    clientId: String,
    connectTimeoutMillis: Int,
    keepAliveSeconds: Int,
    cleanSession: Boolean,
    lastWill: Option[MqttLastWill],
    remoteAddress: InetSocketAddress,
    sslContext: Option[SslContext],
    enableSni: Boolean,
    handshakeTimeoutMillis: Long,
    reconnect: Boolean,
    maxReconnectAttempts: Int,
    reconnectDelay: Long,
    reconnectBackoffMultiplier: Float,
    resendDelay: Long,
    resendBackoffMultiplier: Float
) {

  /**
   * Returns None when there is no SSL context. Otherwise each call builds a fresh engine and
   * handler from the shared context.
   */
  def createSslHandler(allocator: ByteBufAllocator): Option[SslHandler] =
    sslContext.map { sslCtx =>
      val sslEngine =
        if (enableSni) {
          // Send hostname in SNI extension
          sslCtx.newEngine(allocator, MqttClientConfig.domain(remoteAddress.getHostString), remoteAddress.getPort)
        } else {
          // Omit hostname from SNI extension
          sslCtx.newEngine(allocator)
        }

      sslEngine.setUseClientMode(true)
      val sslHandler = new SslHandler(sslEngine)
      // A zero or negative value leaves Netty's default handshake timeout in place.
      if (handshakeTimeoutMillis > 0) {
        sslHandler.setHandshakeTimeoutMillis(handshakeTimeoutMillis)
      }

      sslHandler
    }
}
