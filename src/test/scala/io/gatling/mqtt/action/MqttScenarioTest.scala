/*
 * End-to-end scenarios, each against a fresh anonymous broker, that exercise the MQTT DSL. They
 * cover subscribe and publish at each QoS, await with checks and timeouts, expect together with
 * waitForMessages, correlation of replies, and the buffer of unmatched inbound messages. Each test
 * builds a chain, runs it through MqttBroker.run and asserts on per-request stats and saved
 * session attributes. The mark action stamps elapsed times into the session, so a test can check
 * when users passed non-blocking expects.
 */
package io.gatling.mqtt.action

import java.nio.charset.StandardCharsets.UTF_8

import scala.concurrent.duration._

import io.gatling.commons.validation._
import io.gatling.core.Predef._
import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.body.{ ByteArrayBody, StringBody }
import io.gatling.core.session.Session
import io.gatling.core.stats.RequestStats
import io.gatling.mqtt.MqttBroker
import io.gatling.mqtt.MqttBroker._
import io.gatling.mqtt.Predef._
import io.netty.handler.codec.mqtt.MqttQoS

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MqttScenarioTest {

  /**
   * The broker is closed in finally so the mosquitto process ends even when an assertion fails.
   */
  private def withBroker(f: MqttBroker => Unit): Unit = {
    val broker = MqttBroker.anonymous
    try f(broker) finally broker.close()
  }

  private val connect = mqtt("connect").connect

  private def publish(topic: String, body: String) = mqtt(s"publish $topic").publish(topic).message(StringBody(body))

  /** Records when the user passes, as milliseconds since the run started. */
  private def mark(key: String, start: Long): ActionBuilder = (_, next) =>
    // Passes on a copy of the session with the key set to the elapsed milliseconds; it records no
    // request, so marks never show up in the stats.
    new Action {
      override val name = key
      override def execute(session: Session): Unit = next ! session.set(key, System.currentTimeMillis - start)
    }

  @Test
  def subscribesAndPublishesAtEachQos(): Unit = withBroker { broker =>
    // Dropping FAILURE leaves the three real QoS levels, each giving one subscribe and one
    // publish: 6 requests plus connect make the 7 asserted below.
    val chain = MqttQoS.values.toSeq.filter(_ != MqttQoS.FAILURE).flatMap { qos =>
      Seq(mqtt(s"subscribe $qos").subscribe(s"topic/$qos").qos(qos), mqtt(s"publish $qos").publish(s"topic/$qos").message(StringBody("m")).qos(qos).retain(true))
    }
    val result = run(broker.mqttProtocol, connect +: chain: _*)

    assertEquals(7, result.stats.requests.size)
    result.stats.requests.values.foreach(stats => assertEquals(RequestStats(ok = 1), stats))
  }

  @Test
  def awaitedMessagesAreCheckedSavedOrTimedOut(): Unit = withBroker { broker =>
    // The short check interval lets the 200 ms await time out close to its deadline instead of at
    // a coarser tick.
    val result = run(
      broker.mqttProtocol.timeoutCheckInterval(50.millis),
      connect,
      publish("state", "on").retain(true),
      mqtt("subscribe state").subscribe("state").await(2.seconds, bodyString.is("on")),
      mqtt("subscribe").subscribe("replies"),
      publish("replies", """{"id":"a1","n":3}""").await(2.seconds, jsonPath("$.id").saveAs("id")),
      mqtt("failing check").publish("replies").message(StringBody("""{"id":"a1","n":3}""")).await(2.seconds, jsonPath("$.n").is(4)),
      publish("nobody", "lost").await(200.millis)
    )
    import result.stats.requests

    // The retained "on" was published before the subscription, so the subscribe's await is
    // satisfied only by the broker's retained copy.
    assertEquals(RequestStats(ok = 1), requests("subscribe state"))
    assertEquals(RequestStats(ok = 1), requests("publish replies"))
    // saveAs stored the id that the reply carried, read from the session of the single user.
    assertEquals(Some("a1"), result.sessions.head.attributes.get("id"))
    // The user is subscribed to replies, so its own message comes back; n is 3 there, so the is(4)
    // check fails with this exact message.
    assertEquals(List("jsonPath($.n).is(4), but actually found 3"), requests("failing check").koMessages)
    // Nothing subscribes to nobody, so no message arrives and the 200 ms await ends as KO.
    assertEquals(List("Wait for PUBLISH timed out"), requests("publish nobody").koMessages)

    // This chain has no connect, so the session holds no client and the publish fails at once.
    val unconnected = run(broker.mqttProtocol, mqtt("no client").publish("replies").message(StringBody("x")))
    assertEquals(List("Couldn't fetch MQTT client"), unconnected.stats.requests("no client").koMessages)
  }

  @Test
  def expectLetsTheUserGoOnAndWaitForMessagesHoldsItUntilSettledOrTimeout(): Unit = withBroker { broker =>
    val start = System.currentTimeMillis
    val result = run(
      broker.mqttProtocol.timeoutCheckInterval(50.millis),
      connect,
      mqtt("subscribe").subscribe("later"),
      mark("begun", start),
      publish("later", "soon").expect(2.seconds, bodyString.is("soon")),
      publish("nobody", "lost").expect(600.millis),
      mark("expected", start),
      mqtt.waitForMessages.timeout(5.seconds),
      mark("settled", start),
      publish("nowhere", "lost").expect(10.seconds),
      mqtt.waitForMessages.timeout(300.millis),
      mark("released", start)
    )
    // Keeps only Long attributes, which are the marks, and makes each relative to begun so connect
    // and subscribe time is left out.
    val times = result.sessions.head.attributes.collect { case (key, time: Long) => key -> (time - result.sessions.head.attributes("begun").asInstanceOf[Long]) }

    assertEquals(RequestStats(ok = 1), result.stats.requests("publish later"))
    assertEquals(List("Wait for PUBLISH timed out"), result.stats.requests("publish nobody").koMessages)
    // expect does not block: reaching expected before 600 ms shows the user went on while the 600
    // ms expectation was still pending.
    assertTrue(times("expected") < 600, times.toString)
    // waitForMessages held the user until the lost expectation had timed out, at least 600 ms
    // after it was made.
    assertTrue(times("settled") >= 600, times.toString)
    // The 10 s expectation could not settle, so the user stayed held until the wait's own 300 ms
    // timeout released it.
    assertTrue(times("released") - times("settled") >= 300, times.toString)
    // The test requires that an expectation still pending when the user finishes records no
    // request at all.
    assertFalse(result.stats.requests.contains("publish nowhere"))
  }

  @Test
  def correlateByMatchesEachReplyToItsOwnRequest(): Unit = withBroker { broker =>
    // Runs three users on one shared topic; each first publishes an unknown id that no request
    // waits for, then two requests with its own id, so 3 × 2 = 6 requests are OK.
    def scenario(protocol: Mqtt, body: Session => Validation[String], wrap: (Session => Validation[String]) => ActionBuilder) = {
      val result = run(protocol, connect, mqtt("subscribe").subscribe("rpc"), publish("rpc", """{"id":"unknown"}"""), wrap(body), wrap(body), mqtt.waitForMessages)(3)
      assertEquals(RequestStats(ok = 6), result.stats.requests("request"))
      // Each user saved only replies carrying its own id, so user n holds "un" and no reply went
      // to another user's request.
      assertEquals(List("u1", "u2", "u3"), result.sessions.map(_.attributes("reply")))
    }
    // User 2, for example, sends {"id":"u2"}.
    val json = (session: Session) => s"""{"id":"u${session.userId}"}""".success
    scenario(broker.mqttProtocol.correlateBy(jsonPath("$.id")), json, body => mqtt("request").publish("rpc").message(StringBody(body)).await(3.seconds, jsonPath("$.id").saveAs("reply")))
    scenario(
      broker.mqttProtocol.correlateBy(regex(""""id":"(\w+)"""")),
      json,
      body => mqtt("request").publish("rpc").message(ByteArrayBody(body.andThen(_.map(_.getBytes(UTF_8))))).await(3.seconds, regex(""""id":"(\w+)"""").saveAs("reply"))
    )
  }

  @Test
  def unmatchedMessagesAreBufferedNewestFirstAndProcessed(): Unit = withBroker { broker =>
    // The buffer keeps at most 2 unmatched messages per user.
    val result = run(
      broker.mqttProtocol.unmatchedInboundMessageBufferSize(2),
      connect,
      mqtt("subscribe").subscribe("stream"),
      mqtt("subscribe sync").subscribe("sync"),
      publish("stream", "m1"),
      publish("stream", "m2"),
      publish("stream", "m3"),
      publish("sync", "s").await(2.seconds),
      mqtt.processUnmatchedMessages("stream")((messages, session) => session.set("unmatched", messages.map(_.payloadUtf8String)).success)
    )

    // With room for 2, m1 was dropped and the remaining messages come back as m2 then m3.
    assertEquals(List("m2", "m3"), result.sessions.head.attributes("unmatched"))
  }
}
