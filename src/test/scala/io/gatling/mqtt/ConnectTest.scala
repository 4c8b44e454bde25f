/*
 * Integration tests of the connect action against a locally started broker. They cover per-user
 * client ids and clean disconnects at exit, and a second connect on one session. They also cover
 * refusals from bad credentials, a missing session attribute or an unreachable broker.
 */
package io.gatling.mqtt

import scala.concurrent.duration._

import io.gatling.commons.validation._
import io.gatling.core.Predef._
import io.gatling.core.stats.RequestStats
import io.gatling.mqtt.MqttBroker._
import io.gatling.mqtt.Predef._
import io.gatling.mqtt.protocol.MqttClientInstance

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConnectTest {

  @Test
  def connectsEveryUserAndDisconnectsThemOnExit(): Unit = {
    val broker = MqttBroker.anonymous
    try {
      // Three users each get a client id built from their user id, e.g. user-2 for the second.
      val result = run(broker.mqttProtocol.clientId(session => s"user-${session.userId}".success), mqtt("connect").connect)(3)

      assertEquals(RequestStats(ok = 3), result.stats.requests("connect"))
      // The client id is read back from each final session; collect drops sessions without a
      // client, which would shorten the list.
      assertEquals(List("user-1", "user-2", "user-3"), result.sessions.map(MqttClientInstance.getClient(_).map(_.client.clientConfig.clientId)).collect { case Success(id) => id })
      assertTrue(eventually(5.seconds)((1 to 3).forall(i => broker.log.contains(s"Client user-$i disconnected."))), broker.log)
      // Within 5 seconds every client must show in the log as disconnected, and none as having
      // closed its connection.
      assertFalse(broker.log.matches("(?s).*user-\\d closed its connection.*"), broker.log)
    } finally broker.close()
  }

  @Test
  def secondConnectIsKoAndRandomClientIdIsUsed(): Unit = {
    val broker = MqttBroker.anonymous
    try {
      val result = run(broker.mqttProtocol, mqtt("first").connect, mqtt("second").connect)

      assertEquals(RequestStats(ok = 1), result.stats.requests("first"))
      assertEquals(RequestStats(ko = 1, koMessages = List("MQTT client already connected")), result.stats.requests("second"))
      val session = result.sessions.head
      assertTrue(session.failed)
      // With no clientId set, the generated id must match this pattern ending in eight
      // alphanumeric characters.
      assertTrue(MqttClientInstance.getClient(session).map(_.client.clientConfig.clientId.matches("netty-io\\.gatling\\.mqtt/[a-zA-Z0-9]{8}")) == Success(true))
    } finally broker.close()
  }

  @Test
  def refusedCredentialsAndUnreachableBrokerAreKoAfterTheReconnectBudget(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("passwords")
    val passwords = tempFile(dir, "passwords", "")
    // The broker refuses anonymous clients and accepts only bob, with the password written by
    // mosquitto_passwd.
    new ProcessBuilder("mosquitto_passwd", "-b", passwords, "bob", "secret").start().waitFor()
    val broker = new MqttBroker("allow_anonymous false", s"password_file $passwords")
    try {
      // This allows two reconnect attempts, 10 ms apart, with multiplier 1 so the delay does not
      // grow.
      val budget = (p: io.gatling.mqtt.action.Mqtt) => p.reconnectAttemptsMax(2).reconnectDelay(10.millis).reconnectBackoffMultiplier(1)

      val accepted = run(broker.mqttProtocol.credentials("bob", _ => "secret".success), mqtt("connect").connect)
      assertEquals(RequestStats(ok = 1), accepted.stats.requests("connect"))

      val refused = run(budget(broker.mqttProtocol.credentials("#{missing}", "secret")), mqtt("connect").connect)
      // The username expression fails before connecting, so the KO carries the expression error
      // rather than a broker code.
      assertEquals(RequestStats(ko = 1, koMessages = List("No attribute named 'missing' is defined")), refused.stats.requests("connect"))

      val wrong = run(budget(broker.mqttProtocol.credentials("bob", "wrong")), mqtt("connect").connect)
      assertTrue(wrong.finished)
      assertEquals(RequestStats(ko = 1, koMessages = List("CONNECTION_REFUSED_NOT_AUTHORIZED")), wrong.stats.requests("connect"))
      // One first attempt plus two reconnects gives three refusals in the broker log, but only one
      // KO for the request.
      assertEquals(3, "not authorised".r.findAllIn(broker.log).size)
    } finally broker.close()

    val unreachable = run(mqtt.broker("localhost", freePort()).reconnectAttemptsMax(2).reconnectDelay(10.millis), mqtt("connect").connect)
    assertTrue(unreachable.finished)
    assertEquals(RequestStats(ko = 1, koMessages = List("CONNECTION_REFUSED_SERVER_UNAVAILABLE")), unreachable.stats.requests("connect"))
    // With no broker on the port, each of the three TCP attempts is a KO, while the request ends
    // once, as SERVER_UNAVAILABLE.
    assertEquals(3, unreachable.stats.connections("TCP connect").ko)
  }
}
