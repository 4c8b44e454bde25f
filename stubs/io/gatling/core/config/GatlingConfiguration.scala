// Stand-in for the host load-test engine's configuration: the settings this module reads, with
// their defaults.
package io.gatling.core.config

import java.io.FileInputStream
import java.security.KeyStore

import scala.concurrent.duration._
import scala.util.Using

import javax.net.ssl.{ KeyManagerFactory, TrustManagerFactory }

final case class SocketConfiguration(connectTimeout: FiniteDuration = 10.seconds, soKeepAlive: Boolean = false)

/**
 * useNativeTransport defaults to false here, where Gatling's default configuration sets it true.
 */
final case class NettyConfiguration(useNativeTransport: Boolean = false, useIoUring: Boolean = false)

/**
 * useOpenSsl and useInsecureTrustManager default to false here, where Gatling's default
 * configuration sets both true.
 */
final case class SslConfiguration(
    enableSni: Boolean = true,
    handshakeTimeout: FiniteDuration = 10.seconds,
    useOpenSsl: Boolean = false,
    keyManagerFactory: Option[KeyManagerFactory] = None,
    trustManagerFactory: Option[TrustManagerFactory] = None,
    useInsecureTrustManager: Boolean = false,
    sessionCacheSize: Long = 0,
    sessionTimeout: FiniteDuration = 1.day,
    enabledProtocols: List[String] = Nil,
    enabledCipherSuites: List[String] = Nil
)

object SslConfiguration {
  def loadKeyStore(path: String, password: Option[String]): KeyStore =
    Using.resource(new FileInputStream(path)) { is =>
      val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
      keyStore.load(is, password.map(_.toCharArray).orNull)
      keyStore
    }

  /** A trust manager factory over the certificates of a key store file, as a trust store setting gives. */
  def trustManagerFactory(path: String, password: Option[String]): TrustManagerFactory = {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    factory.init(loadKeyStore(path, password))
    factory
  }
}

final case class GatlingConfiguration(
    socket: SocketConfiguration = SocketConfiguration(),
    ssl: SslConfiguration = SslConfiguration(),
    netty: NettyConfiguration = NettyConfiguration()
)
