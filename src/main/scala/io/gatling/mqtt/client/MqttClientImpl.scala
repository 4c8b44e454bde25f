/*
 * An MQTT client over Netty that opens a TCP connection from the given bootstrap, adds TLS when
 * the config yields an SslHandler, and then installs MqttChannelHandler, which is handed the
 * pending connect promise. Publishes, subscriptions and unsubscriptions get a 16-bit packet id and
 * are kept in maps keyed by that id, each with a retransmission timer driven by the shared event
 * loop. Failed TCP or TLS attempts go through reconnect, which retries with a growing delay up to
 * a configured limit. close sends DISCONNECT and discards pending state, and
 * MqttChannelInitializer builds the codec, idle and ping part of each new channel's pipeline.
 */
package io.gatling.mqtt.client

import java.util
import java.util.concurrent.{ Callable, ConcurrentHashMap, TimeUnit, TimeoutException }

import com.typesafe.scalalogging.StrictLogging
import io.gatling.commons.util.Clock
import io.gatling.mqtt.client.MqttClientImpl._
import io.gatling.mqtt.client.NettyFutures.PimpedNettyFuture
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel._
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.mqtt._
import io.netty.handler.ssl.SslHandler
import io.netty.handler.timeout.IdleStateHandler
import io.netty.util.collection.IntObjectHashMap
import io.netty.util.concurrent.{ DefaultPromise, Future, Promise, ScheduledFuture }

import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Success }
import scala.util.control.NoStackTrace

object MqttClientImpl {

  /**
   * Name under which the stats handler is put at the head of the pipeline; the TLS handler is
   * inserted right after it by this name.
   */
  private val StatsChannelHandlerName = "statsHandler"

  /**
   * SUBSCRIBE and UNSUBSCRIBE headers use QoS 1 because MQTT 3.1.1 requires those fixed-header
   * bits for both packet types; the instances are shared across all messages.
   */
  private val SubscribeMessageHeader = new MqttFixedHeader(MqttMessageType.SUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0)
  private val UnsubscribeMessageHeader = new MqttFixedHeader(MqttMessageType.UNSUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0)
  private val DisconnectMessage = MqttMessageFactory.newMessage(new MqttFixedHeader(MqttMessageType.DISCONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0), null, null)

  /**
   * Shared exceptions without stack traces, so failing many futures builds no traces.
   */
  private val MaxReconnectException = new Exception("Couldn't connect after max reconnects attempts reached.") with NoStackTrace
  private val ChannelNotWritableException: Exception with NoStackTrace = new Exception("Channel is not writable (full buffer)") with NoStackTrace
  private val ChannelClosedException: Exception with NoStackTrace = new Exception("Channel is closed") with NoStackTrace
}

final class MqttClientImpl(bootstrap: Bootstrap, clock: Clock, val clientConfig: MqttClientConfig) extends MqttClient with StrictLogging {

  private val eventLoop = bootstrap.config.group.next
  /**
   * Pending unsubscriptions keyed by packet id; close drops them only when cleanSession is set.
   */
  private[client] val pendingServerUnsubscribes = new ConcurrentHashMap[Integer, MqttPendingUnsubscription]
  private[client] val qos2PendingIncomingPublishes = new IntObjectHashMap[MqttIncomingQos2Publish]
  private[client] val pendingPublishes = new IntObjectHashMap[MqttPendingPublish]
  /**
   * Topics keyed by name; here it is only read by sendUnsubscribe to decide whether an UNSUBSCRIBE
   * is needed.
   */
  private[client] val subscriptions: util.Map[String, MqttSubscription] = new util.HashMap[String, MqttSubscription]
  private[client] val pendingSubscriptions = new IntObjectHashMap[MqttPendingSubscription]
  /**
   * Last packet id handed out; 0 means none yet, so the first id is 1.
   */
  private var nextMessageId: Int = 0
  private[client] var channel: Channel = _
  private[client] var startConnectTimestamp: Long = _

  /**
   * Count of scheduled retries; close sets it to Int.MaxValue, and connect() resets that value to
   * 0, so a later connect starts counting again.
   */
  var reconnectsAttempted: Int = 0

  private var connectFuture: Promise[MqttConnectReturnCode] = _
  private var connectionListener: MqttConnectionListener = _
  private var topicListener: MqttTopicListener = _

  private var disconnecting = false

  private def installMqttHandler(pipeline: ChannelPipeline): Unit = {
    // The handler is given connectFuture, the same promise connect() returns, so the caller sees
    // whatever outcome it records.
    pipeline.addLast("mqttHandler", new MqttChannelHandler(this, connectFuture, connectionListener, topicListener, clock))
    pipeline.write(MqttChannelHandler.SendConnectMessage)
  }

  /**
   * Runs one connection attempt: TCP connect, then optional TLS handshake, then the MQTT handler.
   * A failure at the TCP or TLS stage reports to the listener and calls reconnect.
   */
  private def connect(): Future[MqttConnectReturnCode] = {

    startConnectTimestamp = clock.nowMillis
    connectionListener.onTcpConnectAttempt()

    if (reconnectsAttempted == Int.MaxValue) {
      reconnectsAttempted = 0
    }

    // A scheduled retry keeps the pending promise, so the caller of the first connect gets the outcome.
    if (connectFuture == null || connectFuture.isDone) {
      // A new promise is made only for a first attempt or after the previous one completed.
      connectFuture = new DefaultPromise[MqttConnectReturnCode](eventLoop)
    }

    val whenChannelConnected = bootstrap.connect()
    whenChannelConnected.onComplete {
      case Failure(t) =>
        connectionListener.onTcpConnectFailure(t)
        connectionListener.onMqttConnectFailure(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)
        logger.debug("TCP connect failure", t)
        reconnect()

      case Success(_) =>
        val statsHandler = Option(connectionListener.channelStatsHandler).getOrElse(NoopHandler)
        // The stats handler goes first so it sits before TLS and the MQTT codec; NoopHandler
        // stands in when the listener supplies none.
        whenChannelConnected.channel.pipeline.addFirst(StatsChannelHandlerName, statsHandler)
        connectionListener.onTcpConnectSuccess()
        val ch = whenChannelConnected.channel
        val pipeline = ch.pipeline

        clientConfig.createSslHandler(ch.alloc) match {
          case Some(sslHandler: SslHandler) =>
            pipeline.addAfter(StatsChannelHandlerName, "ssl", sslHandler)
            connectionListener.onTlsHandshakeAttempt()
            sslHandler.handshakeFuture.onComplete {
              case Failure(t) =>
                logger.debug("TLS handshake failure", t)
                connectionListener.onTlsHandshakeFailure(t)
                connectionListener.onMqttConnectFailure(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)
                reconnect()

              case Success(_) =>
                connectionListener.onTlsHandshakeSuccess()
                // The MQTT handler is installed only after the handshake succeeds, so the connect
                // request is not written before TLS is up.
                installMqttHandler(pipeline)
            }

          case _ =>
            installMqttHandler(pipeline)
        }
    }

    connectFuture
  }

  /**
   * Listeners must be stored before connect(), which calls them at once.
   */
  override def connect(connectionListener: MqttConnectionListener, topicListener: MqttTopicListener): Future[MqttConnectReturnCode] = {
    this.connectionListener = connectionListener
    this.topicListener = topicListener
    connect()
  }

  /**
   * Decides whether to retry: nothing happens when reconnect is disabled or close has begun, a
   * retry is scheduled while attempts remain, and otherwise the connect promise fails with
   * MaxReconnectException.
   */
  private[client] def reconnect(): Unit = {
    if (connectFuture.isDone) {
      connectFuture = new DefaultPromise[MqttConnectReturnCode](eventLoop)
    }

    if (!clientConfig.reconnect || disconnecting) {

    } else if (reconnectsAttempted < clientConfig.maxReconnectAttempts) {
      reconnectsAttempted += 1
      // The counter is raised before the delay is computed, so the first retry already uses a
      // count of 1.
      scheduleReconnect(computeReconnectDelay)
    } else {
      connectFuture.tryFailure(MaxReconnectException)
    }
  }

  private def scheduleReconnect(reconnectDelay: Long): Unit = {

    logger.debug("Schedule Reconnection attempt reconnectDelay={}", reconnectDelay)
    // The retry runs on the client's own event loop, and a failed outcome of that attempt calls
    // reconnect again.
    eventLoop.schedule(
      (() => {
        logger.debug("Reconnection attempt")
        connect().addListener { f: Future[_] =>
          if (!f.isSuccess) {
            reconnect()
          }
        }
      }): Runnable,
      reconnectDelay,
      TimeUnit.MILLISECONDS
    )
  }

  /**
   * Multiplies the base delay once for each value from 0 to reconnectsAttempted inclusive. With a
   * base of 1000 ms, a multiplier of 2 and reconnectsAttempted at 1, the loop runs twice, giving
   * 4000 ms. Each product is truncated to a Long.
   */
  private def computeReconnectDelay: Long = {
    var reconnectDelay = clientConfig.reconnectDelay
    for (_ <- 0 to reconnectsAttempted) {
      reconnectDelay = (reconnectDelay * clientConfig.reconnectBackoffMultiplier).toLong
    }
    reconnectDelay
  }

  override def subscribe(topic: String, qos: MqttQoS): Future[Void] = {
    createSubscription(topic, qos)
  }

  override def unsubscribe(topic: String): Future[Void] = {
    val future: Promise[Void] = new DefaultPromise[Void](eventLoop)
    sendUnsubscribe(topic, future)
    future
  }

  override def publish(topic: String, payload: ByteBuf): Future[Void] = {
    publish(topic, payload, MqttQoS.AT_MOST_ONCE, retain = false)
  }

  override def publish(topic: String, payload: ByteBuf, qos: MqttQoS): Future[Void] = {
    publish(topic, payload, qos, retain = false)
  }

  override def publish(topic: String, payload: ByteBuf, retain: Boolean): Future[Void] = {
    publish(topic, payload, MqttQoS.AT_MOST_ONCE, retain)
  }

  /**
   * Sends a built publish when there is no channel yet or the channel is active, and otherwise
   * fails the promise at once.
   */
  private def publish0(message: MqttPublishMessage, pendingPublish: MqttPendingPublish, future: Promise[Void], eventLoop: EventLoop): Unit = {
    if (channel == null || channel.isActive) {
      val whenWrite = sendAndFlushPacket(message)

      // A null write means no channel exists; the publish is marked unsent and its retransmission
      // timer is started so it is resent later.
      if (whenWrite == null) {
        pendingPublish.sent = false
        pendingPublish.startPublishRetransmissionTimer(eventLoop)
      } else {
        pendingPublish.sent = true
        pendingPublish.qos match {
          // QoS 0 has no acknowledgement, so the promise completes from the write result alone.
          case MqttQoS.AT_MOST_ONCE =>
            whenWrite.onComplete {
              case Failure(t) =>
                future.tryFailure(new Exception("Failed to publish QoS 0", t))
              case Success(_) =>
                future.trySuccess(null)
            }

          case _ =>
            // QoS 1 and 2 publishes are kept by packet id with a retransmission timer; the promise
            // is not completed here.
            pendingPublishes.put(pendingPublish.messageId, pendingPublish)
            pendingPublish.startPublishRetransmissionTimer(eventLoop)
        }
      }
    } else {
      future.tryFailure(ChannelClosedException)
    }
  }

  override def publish(topic: String, payload: ByteBuf, qos: MqttQoS, retain: Boolean): Future[Void] = {

    val future: Promise[Void] = new DefaultPromise(eventLoop)

    val fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, qos, retain, 0)
    // Every publish takes a new packet id, QoS 0 included.
    val variableHeader = new MqttPublishVariableHeader(topic, getNewMessageId.messageId)
    val message = new MqttPublishMessage(fixedHeader, variableHeader, payload)

    val pendingPublish = MqttPendingPublish(
      variableHeader.packetId,
      future,
      message,
      qos,
      clientConfig.resendDelay,
      clientConfig.resendBackoffMultiplier,
      sendAndFlushPacket
    )

    // On a shut-down event loop nothing is sent and the promise is returned as created.
    if (!eventLoop.isShutdown) {
      publish0(message, pendingPublish, future, eventLoop)
    }

    future
  }

  override def close(): Unit = {
    // The disconnecting flag makes close run its body only once and makes reconnect stop
    // scheduling retries.
    if (disconnecting) {

    } else {
      disconnecting = true
      logger.debug("Disconnecting")
      reconnectsAttempted = Int.MaxValue

      if (channel.isActive) {
        channel
          .writeAndFlush(DisconnectMessage)
          .addListener(ChannelFutureListener.CLOSE)
      }
      connectionListener.onDisconnected()

      // Subscription, incoming QoS 2 and unsubscription state is discarded only for a clean
      // session; pending publishes are discarded in every case.
      if (clientConfig.cleanSession) {
        pendingSubscriptions.values.asScala.foreach(_.remove())
        pendingSubscriptions.clear()
        qos2PendingIncomingPublishes.values.asScala.foreach(_.remove())
        qos2PendingIncomingPublishes.clear()
        pendingServerUnsubscribes.values.asScala.foreach(_.remove())
        pendingServerUnsubscribes.clear()
      }

      pendingPublishes.values.asScala.foreach(_.remove())
      pendingPublishes.clear()

      // When the session is kept, surviving pending subscriptions are marked unsent; after a
      // clean-session clear the map is empty and this does nothing.
      pendingSubscriptions.values.asScala.foreach(_.sent = false)
    }
  }

  /**
   * Returns null when there is no channel, and otherwise a ChannelFuture; callers treat null as
   * not sent. Writability is tested before activity, so a full buffer is reported as not writable
   * even on an inactive channel.
   */
  private[client] def sendAndFlushPacket(message: MqttMessage): ChannelFuture = {
    if (channel == null) {
      null
    } else if (!channel.isWritable) {
      channel.newFailedFuture(ChannelNotWritableException)
    } else if (channel.isActive) {
      channel.writeAndFlush(message)
    } else {
      channel.newFailedFuture(ChannelClosedException)
    }
  }

  /**
   * As stated in [MQTT-2.3.1], SUBSCRIBE, UNSUBSCRIBE, and PUBLISH Control Packets MUST
   * contain a non-zero 16-bit Packet Identifier.
   *
   * Also see [MQTT-2.2.1]
   */
  private def getNewMessageId: MqttMessageIdVariableHeader = {
    // Cycles through 1 to 65535 and never yields 0: after 65535 the next id is 1, and from the
    // initial 0 the first id is 1.
    nextMessageId =
      if (nextMessageId >= 0xFFFF) {
        1
      } else {
        nextMessageId + 1
      }
    MqttMessageIdVariableHeader.from(nextMessageId)
  }

  private def createSubscription(topic: String, qos: MqttQoS): Future[Void] = {
    // A topic already being subscribed returns the existing promise, even if a different QoS is
    // asked for.
    pendingSubscriptions.values.asScala.find(_.topic == topic) match {
      case Some(pendingSubscription) =>
        // already subscribing
        pendingSubscription.future

      case _ =>
        val subscription = new MqttTopicSubscription(topic, qos)
        val variableHeader = getNewMessageId
        val payload = new MqttSubscribePayload(util.List.of(subscription))
        val message = new MqttSubscribeMessage(SubscribeMessageHeader, variableHeader, payload)

        val future: Promise[Void] = new DefaultPromise(eventLoop)

        val timeout: ScheduledFuture[ChannelFuture] =
          // A fixed 3000 ms timeout removes the pending entry, fails the promise and closes the
          // channel.
          eventLoop.schedule(
            (() => {
              pendingSubscriptions.remove(variableHeader.messageId)
              future.tryFailure(new TimeoutException("Subscribe timeout"))
              channel.close()
            }): Callable[ChannelFuture],
            3000L,
            TimeUnit.MILLISECONDS
          )

        val pendingSubscription = MqttPendingSubscription(
          future,
          timeout,
          topic,
          message,
          clientConfig.resendDelay,
          clientConfig.resendBackoffMultiplier,
          sendAndFlushPacket
        )

        pendingSubscriptions.put(variableHeader.messageId, pendingSubscription)

        // Sent is false only when there is no channel; a failed write future still counts as sent.
        pendingSubscription.sent = sendAndFlushPacket(message) != null

        pendingSubscription.startRetransmitTimer(eventLoop)
        future
    }
  }

  private def sendUnsubscribe(topic: String, promise: Promise[Void]): Future[Void] = {
    // A topic not in subscriptions needs no UNSUBSCRIBE, so the promise succeeds immediately.
    if (!subscriptions.containsKey(topic)) {
      promise.trySuccess(null)
      promise
    } else {
      val variableHeader = getNewMessageId
      val payload = new MqttUnsubscribePayload(util.List.of(topic))
      val message = new MqttUnsubscribeMessage(UnsubscribeMessageHeader, variableHeader, payload)

      val pendingUnsubscription = MqttPendingUnsubscription(
        promise,
        topic,
        message,
        clientConfig.resendDelay,
        clientConfig.resendBackoffMultiplier,
        sendAndFlushPacket
      )

      // The entry is registered and its retransmission timer started before the send.
      pendingServerUnsubscribes.put(variableHeader.messageId, pendingUnsubscription)

      pendingUnsubscription.startRetransmissionTimer(eventLoop)

      // This returns the write future, not the promise; unsubscribe ignores it and returns the
      // promise.
      sendAndFlushPacket(message)
    }
  }
}

/**
 * Builds the fixed part of each channel's pipeline: MQTT decoder and encoder, then idle detection
 * and the ping handler, with the stats, TLS and MQTT handlers added later by MqttClientImpl.
 */
final class MqttChannelInitializer(keepAliveSeconds: Int) extends ChannelInitializer[SocketChannel] {
  override protected def initChannel(ch: SocketChannel): Unit = {
    // The decoder accepts messages of up to Int.MaxValue bytes, and the IdleStateHandler fires
    // reader and writer idle events after keepAliveSeconds, with all-idle detection disabled by
    // the 0.
    ch.pipeline
      .addLast("mqttDecoder", new MqttDecoder(Int.MaxValue, MqttConstant.DEFAULT_MAX_CLIENT_ID_LENGTH))
      .addLast("mqttEncoder", MqttEncoder.INSTANCE)
      .addLast("idleStateHandler", new IdleStateHandler(keepAliveSeconds, keepAliveSeconds, 0))
      .addLast("mqttPingHandler", new MqttPingHandler(keepAliveSeconds))
  }
}
