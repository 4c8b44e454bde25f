/*
 * Drives the MQTT client directly in two settings. Against real brokers, withClients is used for
 * subscribe and publish at each QoS, retained messages, unsubscribe, keep-alive and last will. On
 * a Netty EmbeddedChannel it checks resend timing, the QoS 2 handshakes, packet id wrap-around and
 * reconnect limits. Work on a live client is submitted through onLoop to the owning user's event
 * loop, and the future it returns is then awaited on the test thread. received reads messages back
 * from the listener's unmatched buffer and also catches late duplicates.
 */
package io.gatling.mqtt.client

import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit.MILLISECONDS

import scala.concurrent.duration._

import io.gatling.commons.util.DefaultClock
import io.gatling.commons.validation._
import io.gatling.core.session.Session
import io.gatling.mqtt.MqttBroker
import io.gatling.mqtt.MqttBroker._
import io.gatling.mqtt.action.MqttInboundMessage
import io.gatling.mqtt.protocol.MqttClientInstance
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.mqtt._
import io.netty.handler.codec.mqtt.MqttMessageType._
import io.netty.handler.codec.mqtt.MqttQoS._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MqttClientTest {

  private def payload(text: String) = Unpooled.wrappedBuffer(text.getBytes(UTF_8))

  /** The messages received on a topic, once one came or after 2 s, with any duplicate that follows within 100 ms. */
  private def received(user: (Session, MqttClientInstance), topic: String): List[MqttInboundMessage] = {
    // Runs the collection on the user's event loop, where the listener is used.
    def collect() = onLoop(user._1)(user._2.messageListener.collectUnmatchedInboundMessages(topic))
    var messages = List.empty[MqttInboundMessage]
    // Polls every 20 ms, appending each batch, and stops at the first poll that finds anything.
    eventually(2.seconds) {
      messages ++= collect()
      messages.nonEmpty
    }
    // Waiting 100 ms more lets a duplicate delivery land in the returned list and fail an equality
    // assertion.
    Thread.sleep(100)
    messages ++ collect()
  }

  @Test
  def subscribesPublishesAndReceivesAtEachQos(): Unit = {
    val broker = MqttBroker.anonymous
    // Users come sorted by userId, so user 1 subscribes and user 2 publishes.
    try withClients(broker.mqttProtocol, users = 2) { case IndexedSeq(subscriber, publisher) =>
      for (qos <- Seq(AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE)) {
        // Awaiting the subscribe future first makes sure the subscription exists at the broker
        // before the publish.
        onLoop(subscriber._1)(subscriber._2.client.subscribe(s"qos/${qos.value}", qos)).get(5, SECONDS)
        onLoop(publisher._1)(publisher._2.client.publish(s"qos/${qos.value}", payload(s"at $qos"), qos)).get(5, SECONDS)
      }
      // Published before the subscription, so the subscriber can get it only as the broker's
      // retained copy.
      onLoop(publisher._1)(publisher._2.client.publish("retained", payload("kept"), retain = true)).get(5, SECONDS)
      onLoop(subscriber._1)(subscriber._2.client.subscribe("retained", AT_LEAST_ONCE)).get(5, SECONDS)

      for (qos <- Seq(AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE)) {
        val messages = received(subscriber, s"qos/${qos.value}")
        assertEquals(List(s"at $qos"), messages.map(_.payloadUtf8String))
        // Subscription and publish use the same QoS, so the delivered message keeps the published
        // level.
        assertEquals(qos, messages.head.fixedHeader.qosLevel)
      }
      val retained = received(subscriber, "retained")
      assertEquals(List("kept"), retained.map(_.payloadUtf8String))
      assertTrue(retained.head.fixedHeader.isRetain)
      // The broker logging a received PUBCOMP shows the QoS 2 delivery to the subscriber completed
      // its full handshake.
      assertTrue(broker.log.contains("Received PUBCOMP from"), broker.log)
    } finally broker.close()
  }

  @Test
  def unsubscribeStopsMessagesOnTheTopicAndIsSentOnlyForASubscribedOne(): Unit = {
    val broker = MqttBroker.anonymous
    try withClients(broker.mqttProtocol, users = 2) { case IndexedSeq(subscriber, publisher) =>
      def unsubscribe() = onLoop(subscriber._1)(subscriber._2.client.unsubscribe("news")).get(5, SECONDS)
      // Issued before any subscribe; the log count below requires that no UNSUBSCRIBE goes out for
      // it.
      unsubscribe()
      onLoop(subscriber._1)(subscriber._2.client.subscribe("news", AT_LEAST_ONCE)).get(5, SECONDS)
      unsubscribe()
      // The topic is already unsubscribed here, so again nothing may be sent.
      unsubscribe()
      onLoop(publisher._1)(publisher._2.client.publish("news", payload("late"), AT_LEAST_ONCE)).get(5, SECONDS)

      // Splitting on the phrase and subtracting one counts its occurrences: one occurrence gives
      // two pieces.
      assertEquals(1, broker.log.split("Received UNSUBSCRIBE from").length - 1, broker.log)
      assertEquals(Nil, received(subscriber, "news"))
    } finally broker.close()
  }

  @Test
  def keepAlivePingsKeepAnIdleConnectionUp(): Unit = {
    val broker = MqttBroker.anonymous
    // A one-second keep-alive makes pings frequent enough to observe within a few seconds.
    try withClients(broker.mqttProtocol.keepAlive(1.second)) { case IndexedSeq((_, instance)) =>
      val clientId = instance.client.clientConfig.clientId
      // At least two PINGRESPs for this client id show that pinging repeats while the connection
      // is idle.
      assertTrue(eventually(5.seconds)(broker.log.split("\n").count(_.contains(s"Sending PINGRESP to $clientId")) >= 2), broker.log)
      assertTrue(instance.client.asInstanceOf[MqttClientImpl].channel.isActive)
    } finally broker.close()
  }

  @Test
  def lastWillIsPublishedAndAPublishFailsWhenAConnectionDrops(): Unit = {
    val broker = MqttBroker.anonymous
    // Each user's will goes to its own topic, so user 1's will is published on will/1, which user
    // 2 watches.
    try withClients(broker.mqttProtocol.lastWill(session => s"will/${session.userId}".success, _ => "gone".success, Some(AT_LEAST_ONCE)), users = 2) {
      case IndexedSeq(dropped, watcher) =>
        onLoop(watcher._1)(watcher._2.client.subscribe("will/1", AT_LEAST_ONCE)).get(5, SECONDS)
        // Closes the socket without a DISCONNECT, which makes the broker publish the will.
        dropped._2.client.asInstanceOf[MqttClientImpl].channel.close().sync()
        val afterDrop = onLoop(dropped._1)(dropped._2.client.publish("t", payload("x"), AT_LEAST_ONCE))
        // await returning true only means the future is done; the cause below shows it failed.
        assertTrue(afterDrop.await(5, SECONDS))
        assertEquals("Channel is closed", afterDrop.cause.getMessage)

        assertEquals(List("gone"), received(watcher, "will/1").map(_.payloadUtf8String), broker.log)
    } finally broker.close()
  }

  /**
   * An EmbeddedChannel gives a manual clock and direct access to written messages; the config's
   * resend delay doubles after each resend.
   */
  private def embeddedClient(resendDelay: Long) = {
    val channel = new EmbeddedChannel()
    val config = MqttClientConfig(MqttVersion.MQTT_3_1_1, None, "embedded", 1000, 0, cleanSession = true, None, new InetSocketAddress(0), None,
      enableSni = false, 0, reconnect = false, 0, 0, 1, resendDelay, resendBackoffMultiplier = 2)
    // The bootstrap uses the embedded channel's event loop, so resends scheduled by the client run
    // only when the test advances time.
    val client = new MqttClientImpl(new Bootstrap().group(channel.eventLoop), new DefaultClock, config)
    channel.pipeline.addLast(new MqttChannelHandler(client, null, null, null, new DefaultClock))
    (channel, client)
  }

  @Test
  def connectFutureFailsOnceReconnectsAreSpent(): Unit = {
    val group = new NioEventLoopGroup(1)
    try {
      // A free port with nothing listening, so every connection attempt fails.
      val bootstrap = new Bootstrap().group(group).channel(classOf[NioSocketChannel]).remoteAddress(new InetSocketAddress("localhost", MqttBroker.freePort()))
        .handler(new MqttChannelInitializer(0))
      val config = MqttClientConfig(MqttVersion.MQTT_3_1_1, None, "nobody", 1000, 0, cleanSession = true, None, new InetSocketAddress(0), None,
        enableSni = false, 0, reconnect = true, maxReconnectAttempts = 2, reconnectDelay = 10, 1, 100, 1)
      val client = new MqttClientImpl(bootstrap, new DefaultClock, config)
      // A listener whose every method returns null, so its callbacks have no effect.
      val listener = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[MqttConnectionListener]), (_, _, _) => null).asInstanceOf[MqttConnectionListener]
      // connect runs on the group's event loop, and get yields the future that connect returned.
      val future = group.submit(() => client.connect(listener, null)).get(5, SECONDS)

      assertTrue(future.await(5, SECONDS))
      assertEquals("Couldn't connect after max reconnects attempts reached.", future.cause.getMessage)
      assertEquals(2, client.reconnectsAttempted)
    } finally group.shutdownGracefully()
  }

  private def ack(messageType: MqttMessageType, qos: MqttQoS, id: Int) =
    // Builds an acknowledgement of the given type carrying only a packet id.
    MqttMessageFactory.newMessage(new MqttFixedHeader(messageType, false, qos, false, 0), MqttMessageIdVariableHeader.from(id), null)

  @Test
  def unacknowledgedPublishIsResentWithDupAndBackoffAndQos2CompletesAtPubcomp(): Unit = {
    val (channel, client) = embeddedClient(resendDelay = 100)
    val future = client.publish("t", payload("x"), AT_LEAST_ONCE)
    val first = channel.readOutbound[MqttPublishMessage]()
    assertFalse(first.fixedHeader.isDup)

    // Advances the embedded clock, runs the tasks now due, and returns the next outbound message,
    // or None when nothing was written.
    def resentAfter(millis: Long) = {
      channel.advanceTimeBy(millis, MILLISECONDS)
      channel.runScheduledPendingTasks()
      Option(channel.readOutbound[MqttMessage]())
    }
    // The first resend comes at 100 ms with DUP set and the same packet id.
    val firstResend = resentAfter(100).get.asInstanceOf[MqttPublishMessage]
    assertTrue(firstResend.fixedHeader.isDup)
    assertEquals(first.variableHeader.packetId, firstResend.variableHeader.packetId)
    // The delay doubles to 200 ms: nothing at 250 ms, then a resend at 300 ms.
    assertEquals(None, resentAfter(150))
    assertTrue(resentAfter(50).get.fixedHeader.isDup)

    channel.writeInbound(ack(PUBACK, AT_MOST_ONCE, first.variableHeader.packetId))
    assertTrue(future.isSuccess)
    // After the PUBACK no resend happens even 10 s later.
    assertEquals(None, resentAfter(10000))

    val exactlyOnce = client.publish("t", payload("x"), EXACTLY_ONCE)
    val id = channel.readOutbound[MqttPublishMessage]().variableHeader.packetId
    // A PUBREC must be answered with a PUBREL.
    channel.writeInbound(ack(PUBREC, AT_MOST_ONCE, id))
    assertEquals(PUBREL, channel.readOutbound[MqttMessage]().fixedHeader.messageType)
    // resent until PUBCOMP, also with debug logging on for RetransmissionOperator (set in the pom)
    assertEquals(List(PUBREL, PUBREL), List(resentAfter(100), resentAfter(200)).map(_.get.fixedHeader.messageType))
    // The QoS 2 publish is not complete after PUBREC; only PUBCOMP completes its future.
    assertFalse(exactlyOnce.isDone)
    channel.writeInbound(ack(PUBCOMP, AT_MOST_ONCE, id))
    assertTrue(exactlyOnce.isSuccess)
  }

  @Test
  def packetIdsWrapToOneAndQos2MessagesAreHandedOnOnceAtPubrel(): Unit = {
    // The resend delay is far longer than the loop, so no resend disturbs reading the publishes in
    // order.
    val (channel, client) = embeddedClient(resendDelay = 100000)
    val ids = (1 to 65536).map { _ =>
      client.publish("t", payload("x"))
      channel.readOutbound[MqttPublishMessage]().variableHeader.packetId
    }
    // After 65535 the id wraps to 1, skipping 0: 65536 publishes give 1 to 65535 and then 1 again.
    assertEquals((1 to 65535) :+ 1, ids)

    var handedOn = List.empty[String]
    val listener = new MqttTopicListener {
      override def onMessageReceived(message: MqttPublishMessage): Unit = handedOn :+= message.payload.toString(UTF_8)
      override def onWaitForMessage(t: String, c: Option[String], r: String, s: Long, session: Session, n: io.gatling.core.action.Action, e: io.gatling.mqtt.check.MqttExpectation): Unit = ()
      override def onWaitForAllReceived(session: Session, n: io.gatling.core.action.Action, t: FiniteDuration): Unit = ()
      override def collectUnmatchedInboundMessages(topic: String): List[MqttInboundMessage] = Nil
      override def stop(): Unit = ()
    }
    // Swaps in a handler that hands received publishes to the recording listener.
    channel.pipeline.replace(classOf[MqttChannelHandler], "handler", new MqttChannelHandler(client, null, null, listener, new DefaultClock))
    def publish(dup: Boolean) =
      // A QoS 2 PUBLISH with packet id 7, sent with or without the DUP flag.
      new MqttPublishMessage(new MqttFixedHeader(PUBLISH, dup, EXACTLY_ONCE, false, 0), new MqttPublishVariableHeader("t", 7), payload("once"))

    channel.writeInbound(publish(dup = false))
    channel.writeInbound(publish(dup = true))
    // Both the original and the duplicate are answered with PUBREC, yet neither is handed on yet.
    assertEquals(List(PUBREC, PUBREC), List.fill(2)(channel.readOutbound[MqttMessage]().fixedHeader.messageType))
    assertEquals(Nil, handedOn)
    // PUBREL for id 7 releases the message: it is answered with PUBCOMP and handed on exactly once
    // despite the duplicate.
    channel.writeInbound(ack(PUBREL, AT_LEAST_ONCE, 7))
    assertEquals(PUBCOMP, channel.readOutbound[MqttMessage]().fixedHeader.messageType)
    assertEquals(List("once"), handedOn)
  }
}
