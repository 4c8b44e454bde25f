/*
 * Netty duplex handler that drives one client's MQTT session. It turns the SendConnectMessage
 * marker into a CONNECT built from the client config and completes the connect promise from
 * CONNACK. It closes out pending subscribes, unsubscribes and publishes as their acknowledgements
 * arrive. Incoming PUBLISH messages reach the topic listener following their QoS flow, with QoS 2
 * ones held until PUBREL. State is shared with MqttClientImpl through its channel field and its
 * pending maps keyed by packet id, and an acknowledgement with an unknown id is ignored.
 */
package io.gatling.mqtt.client

import java.nio.charset.StandardCharsets.UTF_8

import io.gatling.commons.util.Clock
import io.netty.channel.{ ChannelDuplexHandler, ChannelHandlerContext, ChannelPromise }
import io.netty.handler.codec.mqtt._
import io.netty.handler.codec.mqtt.MqttMessageType._
import io.netty.handler.codec.mqtt.MqttQoS._
import io.netty.util.ReferenceCountUtil
import io.netty.util.concurrent.Promise

import com.typesafe.scalalogging.StrictLogging

object MqttChannelHandler {

  /**
   * Written by the client once the handler is installed; the handler turns it into CONNECT.
   */
  case object SendConnectMessage

  /**
   * PUBACK, PUBREC, PUBREL and PUBCOMP carry only a packet id; PUBREL's header must carry QoS 1.
   */
  private def ack(messageType: MqttMessageType, qos: MqttQoS, packetId: Int): MqttMessage =
    MqttMessageFactory.newMessage(new MqttFixedHeader(messageType, false, qos, false, 0), MqttMessageIdVariableHeader.from(packetId), null)

  /**
   * This is only used for acknowledgement types, whose variable header is an
   * MqttMessageIdVariableHeader; a PUBLISH reads its id from its own header instead.
   */
  private def packetId(message: MqttMessage): Int = message.variableHeader.asInstanceOf[MqttMessageIdVariableHeader].messageId
}

final class MqttChannelHandler(
    client: MqttClientImpl,
    connectFuture: Promise[MqttConnectReturnCode],
    connectionListener: MqttConnectionListener,
    topicListener: MqttTopicListener,
    clock: Clock
) extends ChannelDuplexHandler
    with StrictLogging {

  import MqttChannelHandler._

  override def handlerAdded(ctx: ChannelHandlerContext): Unit =
    client.channel = ctx.channel

  override def write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise): Unit =
    msg match {
      // Only the marker is replaced and flushed at once; every other message passes through
      // unchanged and unflushed.
      case SendConnectMessage => ctx.writeAndFlush(connectMessage(client.clientConfig), promise)
      case _                  => ctx.write(msg, promise)
    }

  private def connectMessage(config: MqttClientConfig): MqttConnectMessage = {
    val builder = MqttMessageBuilders.connect
      .protocolVersion(config.protocolVersion)
      .clientId(config.clientId)
      .cleanSession(config.cleanSession)
      .keepAlive(config.keepAliveSeconds)
    // Username and password are set together from one Credentials value, and the password is sent
    // as its UTF-8 bytes.
    config.credentials.foreach { credentials =>
      builder.hasUser(true).username(credentials.username).hasPassword(true).password(credentials.password.getBytes(UTF_8))
    }
    config.lastWill.foreach { lastWill =>
      builder.willFlag(true).willTopic(lastWill.topic).willMessage(lastWill.message).willQoS(lastWill.qos).willRetain(lastWill.retain)
    }
    builder.build
  }

  /**
   * A connection closed before CONNACK, such as one whose TLS client certificate the broker
   * refused after the handshake, is a failed connect.
   */
  override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    // connectFuture is not completed here; the failure goes to the listener and a reconnect is
    // started. The inactive event is still passed down the pipeline in every case.
    if (!connectFuture.isDone) {
      connectionListener.onMqttConnectFailure(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)
      client.reconnect()
    }
    ctx.fireChannelInactive()
  }

  override def channelRead(ctx: ChannelHandlerContext, msg: Any): Unit =
    msg match {
      case message: MqttMessage =>
        // The message is released once here whatever onMessage does, including when it throws.
        try {
          onMessage(ctx, message)
        } finally {
          ReferenceCountUtil.release(message)
        }
      case _ => ctx.fireChannelRead(msg)
    }

  private def onMessage(ctx: ChannelHandlerContext, message: MqttMessage): Unit =
    message.fixedHeader.messageType match {
      case CONNACK =>
        val returnCode = message.asInstanceOf[MqttConnAckMessage].variableHeader.connectReturnCode
        // trySuccess keeps the first return code, so a later CONNACK on the same promise cannot
        // change the connect result. A refusal such as CONNECTION_REFUSED_NOT_AUTHORIZED is
        // reported and followed by a reconnect.
        connectFuture.trySuccess(returnCode)
        if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
          connectionListener.onMqttConnectSuccess()
        } else {
          connectionListener.onMqttConnectFailure(returnCode)
          client.reconnect()
        }

      case SUBACK =>
        // Removing the pending entry by id makes a repeated SUBACK a no-op, and the topic enters
        // client.subscriptions only at this point.
        Option(client.pendingSubscriptions.remove(packetId(message))).foreach { pending =>
          pending.onSubackReceived()
          client.subscriptions.put(pending.topic, MqttSubscription(pending.topic))
        }

      case UNSUBACK =>
        // The pending future is completed with null because it carries no value, after the topic
        // leaves client.subscriptions.
        Option(client.pendingServerUnsubscribes.remove(packetId(message))).foreach { pending =>
          pending.onUnsubackReceived()
          client.subscriptions.remove(pending.topic)
          pending.future.trySuccess(null)
        }

      case PUBACK =>
        // This ends a QoS 1 publish; because the entry is removed, a duplicate PUBACK is ignored.
        Option(client.pendingPublishes.remove(packetId(message))).foreach(_.onPubackReceived())

      case PUBREC =>
        // PUBREL is resent until PUBCOMP, which completes the publish.
        val id = packetId(message)
        // get is used, not remove, because the entry must stay pending until PUBCOMP so its PUBREL
        // retransmission can continue.
        Option(client.pendingPublishes.get(id)).foreach { pending =>
          pending.onPubrecReceived()
          client.sendAndFlushPacket(ack(PUBREL, AT_LEAST_ONCE, id))
          pending.startPubrelRetransmissionTimer(ctx.channel.eventLoop)
        }

      case PUBCOMP =>
        Option(client.pendingPublishes.remove(packetId(message))).foreach { pending =>
          pending.onPubcompReceived()
          pending.future.trySuccess(null)
        }

      case PUBLISH =>
        onPublish(ctx, message.asInstanceOf[MqttPublishMessage])

      case PUBREL =>
        // A QoS 2 message is handed on once, when the broker releases it.
        val id = packetId(message)
        Option(client.qos2PendingIncomingPublishes.remove(id)).foreach { incoming =>
          incoming.onPubrelReceived()
          topicListener.onMessageReceived(incoming.incomingPublish)
        }
        // PUBCOMP is sent even for an unknown id, so a PUBREL resent after the message was handed
        // on is still answered.
        client.sendAndFlushPacket(ack(PUBCOMP, AT_MOST_ONCE, id))

      case other =>
        logger.debug(s"Ignoring unexpected $other")
    }

  private def onPublish(ctx: ChannelHandlerContext, publish: MqttPublishMessage): Unit = {
    val id = publish.variableHeader.packetId
    publish.fixedHeader.qosLevel match {
      case EXACTLY_ONCE =>
        val pubrec = ack(PUBREC, AT_MOST_ONCE, id)
        // A resent PUBLISH that is already held is only acknowledged again.
        if (!client.qos2PendingIncomingPublishes.containsKey(id)) {
          // The PUBREC and the resend settings go with the held message so that the PUBREC can be
          // resent until PUBREL arrives.
          val incoming = MqttIncomingQos2Publish(publish, pubrec, client.clientConfig.resendDelay, client.clientConfig.resendBackoffMultiplier, client.sendAndFlushPacket)
          client.qos2PendingIncomingPublishes.put(id, incoming)
          incoming.startPubrecRetransmitTimer(ctx.channel.eventLoop)
        }
        client.sendAndFlushPacket(pubrec)

      case AT_LEAST_ONCE =>
        // PUBACK goes out before delivery and no id is remembered, so a resent QoS 1 PUBLISH is
        // handed to the listener again.
        client.sendAndFlushPacket(ack(PUBACK, AT_MOST_ONCE, id))
        topicListener.onMessageReceived(publish)

      case _ =>
        // QoS 0, and any other level, is delivered with no acknowledgement.
        topicListener.onMessageReceived(publish)
    }
  }
}
