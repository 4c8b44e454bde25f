/*
 * Tests TLS connections against mosquitto brokers using certificates that a bash and openssl
 * script generates once into a temp directory. Each connect run allows a single reconnect with a
 * short delay, so a failed handshake ends quickly, and results are read from recorded request and
 * connection stats. Other tests check the SNI name placed on the SSL engine, and a per-user key
 * manager whose client certificate a broker that requires one accepts.
 */
package io.gatling.mqtt.ssl

import java.net.InetSocketAddress
import java.nio.file.Files

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import io.gatling.core.Predef._
import io.gatling.core.config.{ GatlingConfiguration, SslConfiguration }
import io.gatling.core.session.Session
import io.gatling.core.stats.{ RecordingStatsEngine, RequestStats }
import io.gatling.mqtt.MqttBroker
import io.gatling.mqtt.MqttBroker._
import io.gatling.mqtt.Predef._
import io.gatling.mqtt.action.Mqtt
import io.gatling.mqtt.client.MqttClientConfig
import io.gatling.mqtt.protocol.PerUserKeyManagerFactoryAdapter
import io.netty.buffer.ByteBufAllocator

import javax.net.ssl.SNIHostName
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object TlsTest {
  /** A CA, a server and a client certificate it signed, the client's key store and a trust store holding the CA. */
  lazy val dir: String = {
    val dir = Files.createTempDirectory("tls").toString
    val script =
      """set -e
        |key="-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes"
        |openssl req -x509 $key -keyout ca.key -out ca.crt -subj /CN=test-ca -days 2
        |echo subjectAltName=DNS:localhost,IP:127.0.0.1 > san.ext
        |for name in server client; do
        |  openssl req $key -keyout $name.key -out $name.csr -subj /CN=localhost
        |  openssl x509 -req -in $name.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out $name.crt -days 2 -extfile san.ext
        |done
        |openssl pkcs12 -export -in client.crt -inkey client.key -out client.p12 -passout pass:secret -name client
        |keytool -importcert -noprompt -alias ca -file ca.crt -keystore trust.p12 -storetype PKCS12 -storepass secret
        |""".stripMargin
    val process = new ProcessBuilder("bash", "-c", script).directory(new java.io.File(dir)).redirectErrorStream(true).start()
    // The output is read to its end before waitFor so the process cannot stall on a full pipe, and
    // it becomes the assertion message on failure.
    val output = new String(process.getInputStream.readAllBytes)
    assert(process.waitFor() == 0, output)
    dir
  }
}

class TlsTest {
  import TlsTest.dir

  /**
   * The trust store holds only the test CA, so brokers whose certificates it signed are trusted.
   */
  private val trusted = SslConfiguration(trustManagerFactory = Some(SslConfiguration.trustManagerFactory(s"$dir/trust.p12", Some("secret"))))

  private def tlsBroker(config: String*) =
    // Every TLS broker also allows anonymous users; extra lines such as require_certificate
    // follow.
    new MqttBroker(Seq("allow_anonymous true", s"cafile $dir/ca.crt", s"certfile $dir/server.crt", s"keyfile $dir/server.key") ++ config: _*)

  private def connect(protocol: Mqtt, ssl: SslConfiguration): RecordingStatsEngine = {
    // One reconnect attempt means a refused handshake happens twice, which the connection stats
    // below count.
    val result = run(protocol.useTls(true).reconnectAttemptsMax(1).reconnectDelay(10.millis), mqtt("connect").connect)(1, GatlingConfiguration(ssl = ssl))
    assertTrue(result.finished)
    result.stats
  }

  @Test
  def connectsWhenTheBrokerIsTrustedAndIsKoWhenNot(): Unit = {
    val broker = tlsBroker()
    try {
      assertEquals(RequestStats(ok = 1), connect(broker.mqttProtocol, trusted).requests("connect"))
      // The insecure trust manager accepts the broker's certificate without the test CA.
      assertEquals(RequestStats(ok = 1), connect(broker.mqttProtocol, SslConfiguration(useInsecureTrustManager = true)).requests("connect"))

      // The default configuration does not trust the test CA, so the handshake fails.
      val untrusted = connect(broker.mqttProtocol, SslConfiguration())
      assertEquals(RequestStats(ko = 1, koMessages = List("CONNECTION_REFUSED_SERVER_UNAVAILABLE")), untrusted.requests("connect"))
      // Two failed handshakes: the first attempt plus the one reconnect.
      assertEquals(2, untrusted.connections("TLS handshake").ko)
    } finally broker.close()
  }

  @Test
  def sniCarriesTheBrokerHostWhenEnabled(): Unit = {
    val protocol = mqtt.useTls(true).mqttProtocol
    // Stores an SSL context built from the trusted configuration in the session, where
    // createSslHandler finds it.
    val session = SslContextSupport.setSslContext(protocol, trusted)(Session("sni", 1, null))
    def engine(enableSni: Boolean) = {
      // An unresolved name with a trailing dot; the SNI name asserted below has the dot removed.
      val address = InetSocketAddress.createUnresolved("broker.test.", 8883)
      MqttClientConfig(None, None, 1000, 30, address, enableSni, 1000, None, session, protocol).createSslHandler(ByteBufAllocator.DEFAULT).get.engine
    }

    assertEquals(List(new SNIHostName("broker.test")), engine(enableSni = true).getSSLParameters.getServerNames.asScala)
    // With SNI off the engine is created without a peer host, so it carries no server name.
    assertEquals(null, engine(enableSni = false).getPeerHost)
  }

  @Test
  def perUserKeyManagerPresentsACertificateTheBrokerRequires(): Unit = {
    val broker = tlsBroker("require_certificate true")
    try {
      // Loads the client key store signed by the test CA for use by each user.
      val withKey = broker.mqttProtocol.perUserKeyManagerFactory(PerUserKeyManagerFactoryAdapter.fromKeyStore(s"$dir/client.p12", Some("secret"), GatlingConfiguration()))
      assertEquals(RequestStats(ok = 1), connect(withKey, trusted).requests("connect"))
      // Without the key manager the broker that requires a certificate refuses the connection.
      assertEquals(1, connect(broker.mqttProtocol, trusted).requests("connect").ko)
    } finally broker.close()
  }
}
