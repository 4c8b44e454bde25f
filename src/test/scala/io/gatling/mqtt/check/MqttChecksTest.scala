/*
 * Verifies each MQTT check kind against one JSON payload. A single awaited publish carries every
 * passing check, two non-JSON payloads go to the JSON extractors, and each failing check gets a
 * request of its own whose KO message is compared exactly. bodyStream is also materialized
 * directly so its stream can be read back.
 */
package io.gatling.mqtt.check

import java.io.InputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Arrays

import scala.concurrent.duration._

import io.gatling.commons.validation.Success
import io.gatling.core.Predef._
import io.gatling.core.body.StringBody
import io.gatling.core.check.Check
import io.gatling.core.stats.RequestStats
import io.gatling.mqtt.MqttBroker
import io.gatling.mqtt.MqttBroker._
import io.gatling.mqtt.Predef._
import io.netty.buffer.Unpooled

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MqttChecksTest {

  private val payload = """{"id":"a1","n":3}"""
  /**
   * The payload is ASCII, so it encodes to 17 bytes, the length that bodyLength must find.
   */
  private val bytes = payload.getBytes(UTF_8)

  private def awaiting(name: String, body: String, checks: MqttCheck*) =
    // The user subscribes to checks, so each published message comes back to it and is checked by
    // the await.
    mqtt(name).publish("checks").message(StringBody(body)).await(2.seconds, checks: _*)

  @Test
  def eachKindPassesOnAMatchingPayloadAndFailsWithItsOwnMessage(): Unit = {
    def fails(check: MqttCheck, message: String) = check -> message
    // Expected messages are built from the same bytes and payload, so each one must match the
    // check's output character for character.
    val failing = Seq(
      fails(bodyBytes.is(Array[Byte](1)), s"bodyBytes.is([1]), but actually found ${Arrays.toString(bytes)}"),
      fails(bodyLength.is(3), s"bodyLength.is(3), but actually found ${bytes.length}"),
      fails(bodyString.is("{}"), s"bodyString.is({}), but actually found $payload"),
      fails(regex(""""id":"(\w+)"""").is("b2"), """regex("id":"(\w+)").is(b2), but actually found a1"""),
      fails(substring("zz").exists, "substring(zz).exists, found nothing"),
      fails(jsonPath("$.n").is(4), "jsonPath($.n).is(4), but actually found 3"),
      fails(jmesPath("id").is("b2"), "jmesPath(id).is(b2), but actually found a1")
    )
    val broker = MqttBroker.anonymous
    try {
      // substring finds "n" with its quotes at 0-based index 11 of the payload, and each failing
      // check becomes request "failing i" by its position in the list.
      val result = run(
        broker.mqttProtocol,
        (Seq(
          mqtt("connect").connect,
          mqtt("subscribe").subscribe("checks"),
          awaiting(
            "passing",
            payload,
            bodyBytes.is(bytes),
            bodyLength.is(bytes.length),
            bodyString.is(payload),
            bodyStream,
            regex(""""id":"(\w+)"""").is("a1"),
            substring(""""n"""").is(11),
            jsonPath("$.n").is(3),
            jmesPath("id").is("a1")
          ),
          awaiting("not json for jsonPath", "not json", jsonPath("$.id")),
          awaiting("not json for jmesPath", "not json", jmesPath("id"))
        ) ++ failing.zipWithIndex.map { case ((check, _), i) => awaiting(s"failing $i", payload, check) }): _*
      )
      import result.stats.requests

      assertEquals(RequestStats(ok = 1), requests("passing"))
      // Applies the BodyStream materializer to a wrapped buffer directly, because the run only
      // reports whether the check passed, not the InputStream it extracts.
      val streamed = BufferCorrelatorCheckMaterializer.BodyStream.materialize(bodyStream).check(Unpooled.wrappedBuffer(bytes), result.sessions.head, Check.newPreparedCache)
      // Reading the extracted stream to its end must give back the original payload.
      assertEquals(Success(payload), streamed.map(r => new String(r.extractedValue.get.asInstanceOf[InputStream].readAllBytes, UTF_8)))
      for (name <- Seq("not json for jsonPath", "not json for jmesPath")) {
        // Only the prefix is compared, since the parser's own detail follows it.
        assertTrue(requests(name).koMessages.head.startsWith("Could not parse response into a JSON"), requests(name).toString)
      }
      // Index i ties each expected message to the request built from the same check.
      failing.zipWithIndex.foreach { case ((_, message), i) => assertEquals(List(message), requests(s"failing $i").koMessages) }
    } finally broker.close()
  }
}
