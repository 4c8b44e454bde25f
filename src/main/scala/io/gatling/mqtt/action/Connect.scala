/*
 * Runs an MQTT connect for one virtual user. sendRequest resolves the request name, rejects a
 * session that already holds a client and builds a client config from the protocol's optional
 * expressions; any failure stops the chain before any network work. On success, connect creates a
 * client on a Netty bootstrap cached for the current thread, wires a topic listener and a
 * connection listener, logs the request and starts connecting. The next action goes to the
 * connection listener and is not called here.
 */
package io.gatling.mqtt.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.CoreComponents
import io.gatling.core.action.{Action, RequestAction}
import io.gatling.core.session._
import io.gatling.mqtt.client.{ MqttChannelInitializer, MqttClientConfig, MqttClientImpl, MqttLastWill }
import io.gatling.mqtt.enterprise.MqttStatsEngineAdapterFactory
import io.gatling.mqtt.protocol.{ MqttClientInstance, MqttComponents }
import io.gatling.netty.util.Transports
import io.netty.bootstrap.Bootstrap
import io.netty.channel.epoll.Epoll
import io.netty.channel.socket.SocketChannel
import io.netty.channel.{ ChannelFactory, EventLoop }
import io.netty.util.concurrent.FastThreadLocal

object Connect {
  /**
   * Built once and returned by validateNotAlreadyConnected for every session that already stores a
   * client.
   */
  private val AlreadyConnectedFailure = FailureWrapper("MQTT client already connected").failure
}

class Connect(
    val requestName:    Expression[String],
    mqttComponents:     MqttComponents,
    coreComponents:     CoreComponents,
    val next:           Action
) extends MqttAction(mqttComponents, coreComponents) with RequestAction {

  import Connect._
  import mqttComponents._

  override val name = genName("mqttConnect")

  override val clock: Clock = coreComponents.clock

  private val remoteAddress = mqttComponents.mqttProtocol.brokerAddress
  private val connectTimeoutMillis = coreComponents.configuration.socket.connectTimeout.toMillis.toInt
  private val enableSni = coreComponents.configuration.ssl.enableSni
  private val handshakeTimeoutMillis = coreComponents.configuration.ssl.handshakeTimeout.toMillis.toInt
  private val keepAliveSeconds = mqttProtocol.keepAlive.toSeconds.toInt
  // one bootstrap per event loop thread
  private val bootstraps = new FastThreadLocal[Bootstrap]
  /**
   * Picks the socket channel type from the native-transport and io_uring flags; every per-thread
   * bootstrap shares this factory.
   */
  private val channelFactory: ChannelFactory[_ <: SocketChannel] = Transports.newSocketChannelFactory(
    coreComponents.configuration.netty.useNativeTransport,
    coreComponents.configuration.netty.useIoUring
  )
  private val mqttChannelInitializer = new MqttChannelInitializer(keepAliveSeconds)
  private val statsEngineAdapter = MqttStatsEngineAdapterFactory(statsEngine)

  /**
   * True only when native transport is on, io_uring is off and epoll loads, so
   * useNativeTransport=true with useIoUring=true gives false.
   */
  private val useEpoll = coreComponents.configuration.netty.useNativeTransport && !coreComponents.configuration.netty.useIoUring && Epoll.isAvailable

  /**
   * The first call on a thread binds a new bootstrap to the given eventLoop; later calls on that
   * thread return the cached one without reading the argument.
   */
  private def bootstrap(eventLoop: EventLoop): Bootstrap = {
    var bootstrap = bootstraps.get()
    if (bootstrap == null) {
      bootstrap = new Bootstrap()
        .group(eventLoop)
        .channelFactory(channelFactory)
        .remoteAddress(remoteAddress)
        .handler(mqttChannelInitializer)

      Transports.configureTcpOptions(bootstrap, connectTimeoutMillis, coreComponents.configuration.socket.soKeepAlive, useEpoll)

      bootstraps.set(bootstrap)
    }
    bootstrap
  }

  /**
   * A Success means a client is already stored, so the connect fails; a failed lookup means no
   * client and passes.
   */
  private def validateNotAlreadyConnected(session: Session) = MqttClientInstance.getClient(session) match {
    case _: Success[_] => AlreadyConnectedFailure
    case _             => Validation.unit
  }

  /**
   * QoS and retain fall back to the protocol defaults once, at construction, while topic and
   * message are resolved for each session; None when no last will is configured.
   */
  private val lastWillExpression: Option[Session => Validation[MqttLastWill]] = mqttProtocol.lastWill.map { lastWill =>
    val lastWillQos = lastWill.qosOverride.getOrElse(mqttProtocol.qos)
    val lastWillRetain = lastWill.retainOverride.getOrElse(mqttProtocol.retain)
    (session: Session) =>
      for {
        willTopic <- lastWill.topic(session)
        willMessage <- lastWill.message(session)
      } yield MqttLastWill(willTopic, willMessage, lastWillRetain, lastWillQos)
  }

  /**
   * Resolves client id, credentials and last will in that order, and the first failure becomes the
   * result.
   */
  private def mqttClientConfig(session: Session): Validation[MqttClientConfig] = for {
    clientId <- resolveOptionalExpression(mqttProtocol.clientId, session)
    credentials <- resolveOptionalExpression(mqttProtocol.credentials, session)
    lastWill <- resolveOptionalExpression(lastWillExpression, session)
  } yield MqttClientConfig(
    clientId = clientId,
    credentials = credentials,
    connectTimeoutMillis = connectTimeoutMillis,
    keepAliveSeconds = keepAliveSeconds,
    remoteAddress = remoteAddress,
    enableSni = enableSni,
    handshakeTimeoutMillis = handshakeTimeoutMillis,
    lastWill = lastWill,
    session = session,
    mqttProtocol
  )

  /**
   * The connection listener gets the client, the topic listener, the reconnect limit and next, so
   * the follow-up happens there. The request is logged before client.connect starts.
   */
  private def connect(requestName: String, mqttClientConfig: MqttClientConfig, session: Session): Unit = {
    logger.debug(s"${session.userId}: Execute $requestName")

    val client = new MqttClientImpl(bootstrap(session.eventLoop), clock, mqttClientConfig)
    val topicListener = new MqttTopicListenerImpl(
      session.userId,
      mqttProtocol.correlator,
      mqttProtocol.timeoutCheckInterval,
      mqttProtocol.unmatchedInboundMessageBufferSize,
      statsEngine,
      session.eventLoop,
      clock
    )
    val connectionListener = new MqttConnectionListenerImpl(requestName, session, client, topicListener, remoteAddress, mqttClientConfig.maxReconnectAttempts, statsEngine, coreComponents.clock, next)

    statsEngineAdapter.logRequest(session.scenario, session.groups, requestName, clock.nowMillis, true)
    client.connect(connectionListener, topicListener)
  }

  /**
   * Order matters: a bad name or an existing client fails before the config is resolved, and
   * connect runs only when all three steps succeed.
   */
  override def sendRequest(session: Session): Validation[Unit] =
    for {
      reqName <- requestName(session)
      _ <- validateNotAlreadyConnected(session)
      mqttClientConfig <- mqttClientConfig(session)
    } yield connect(reqName, mqttClientConfig, session)
}
