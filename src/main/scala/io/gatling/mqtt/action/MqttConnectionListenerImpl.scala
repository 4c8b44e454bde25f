/*
 * Tracks one user's MQTT connection. Each TCP and TLS attempt is timed and logged on its own. When
 * the MQTT handshake finally succeeds, or fails past the reconnect limit, it logs one request that
 * starts at the first TCP attempt. The session then goes to the next action, carrying the client
 * when the connection succeeded.
 */
package io.gatling.mqtt.action

import java.net.InetSocketAddress

import io.gatling.commons.stats.{ OK, KO }
import io.gatling.commons.util.Clock
import io.gatling.commons.util.Throwables._
import io.gatling.core.action.Action
import io.gatling.core.session.Session
import io.gatling.core.stats.StatsEngine
import io.gatling.mqtt.client.{MqttTopicListener, MqttClientImpl, MqttConnectionListener}
import io.gatling.mqtt.enterprise.MqttStatsEngineAdapterFactory
import io.gatling.mqtt.protocol.MqttClientInstance
import io.netty.channel.ChannelHandler
import io.netty.handler.codec.mqtt.MqttConnectReturnCode
import com.typesafe.scalalogging.StrictLogging

final class MqttConnectionListenerImpl(
                                        requestName: String,
                                        session: Session,
                                        client: MqttClientImpl,
                                        topicListener: MqttTopicListener,
                                        remoteAddress: InetSocketAddress,
                                        maxReconnectAttempts: Int,
                                        statsEngine: StatsEngine,
                                        clock: Clock,
                                        next: Action
                                      ) extends MqttConnectionListener with StrictLogging {

  private val remoteAddressString = remoteAddress.toString
  private val statsEngineAdapter = MqttStatsEngineAdapterFactory(statsEngine)

  /**
   * Zero means no attempt yet. It is set only on the first attempt, so reconnects do not shorten
   * the logged time: with a first attempt at 1000, a reconnect at 1500 and success at 1700, the
   * request spans 1000 to 1700.
   */
  private var initialTcpConnectStart = 0L
  /**
   * Overwritten on every attempt, so each TCP connect stat covers only its own attempt.
   */
  private var tcpConnectStart = 0L
  private var tlsHandshakeStart = 0L

  override def onTcpConnectAttempt(): Unit = {
    tcpConnectStart = clock.nowMillis

    if (initialTcpConnectStart == 0) {
      initialTcpConnectStart = tcpConnectStart
    }

    statsEngine.logTcpConnectAttempt(remoteAddress)
  }

  override def channelStatsHandler: ChannelHandler = statsEngine.statsChannelHandler(remoteAddressString)

  override def onTcpConnectSuccess(): Unit = statsEngine.logTcpConnect(remoteAddressString, tcpConnectStart, clock.nowMillis, None)

  override def onTcpConnectFailure(cause: Throwable): Unit = statsEngine.logTcpConnect(remoteAddressString, tcpConnectStart, clock.nowMillis, Some(cause.rootMessage))

  override def onTlsHandshakeAttempt(): Unit = tlsHandshakeStart = clock.nowMillis

  override def onTlsHandshakeSuccess(): Unit = statsEngine.logTlsHandshake(remoteAddressString, tlsHandshakeStart, clock.nowMillis, None)

  override def onTlsHandshakeFailure(throwable: Throwable): Unit = statsEngine.logTlsHandshake(remoteAddressString, tlsHandshakeStart, clock.nowMillis, Some(throwable.rootMessage))

  override def onMqttConnectSuccess(): Unit = {
    statsEngineAdapter.logResponseOnly(session.scenario, session.groups, requestName, initialTcpConnectStart, clock.nowMillis, OK, None, None)

    logger.debug(s"${session.userId}: Connected")
    // The stored instance bundles this client, the user id and the topic listener, so later
    // actions can send through it and wait on replies.
    next ! MqttClientInstance.setClient(session, MqttClientInstance(client, session.userId, topicListener))
  }

  override def onMqttConnectFailure(returnCode: MqttConnectReturnCode): Unit = {
    logger.debug(s"${session.userId}: Failed to connect $returnCode")

    // Below the limit nothing is logged and the session is not released, leaving the user waiting
    // for another attempt. Only once reconnectsAttempted reaches maxReconnectAttempts is a KO
    // logged with the return code: with a limit of 3, a failure after 2 reconnects is silent and
    // one after 3 ends it.
    if (client.reconnectsAttempted >= maxReconnectAttempts) {
      statsEngineAdapter.logResponseOnly(session.scenario, session.groups, requestName, initialTcpConnectStart, clock.nowMillis, KO, None, Some(returnCode.toString))
      logger.debug(s"${session.userId}: Failed all reconnect to MQTT, aborting")
      next ! session.markAsFailed
    }
  }

  override def onDisconnected(): Unit = {
    logger.debug(s"${session.userId}: Disconnected")
  }
}
