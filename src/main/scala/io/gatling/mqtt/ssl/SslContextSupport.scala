/*
 * Builds a Netty client SslContext for each virtual user when the MQTT protocol uses TLS, and
 * keeps it in a private session attribute that sslContext reads back. setSslContext chooses the
 * managers: a per-user key manager factory wins over the shared one, and an explicit trust manager
 * factory wins over the insecure one. Without TLS the returned function leaves the session
 * unchanged, so sslContext yields None.
 */
package io.gatling.mqtt.ssl

import io.gatling.commons.util.Throwables._
import com.typesafe.scalalogging.StrictLogging
import io.gatling.core.config.SslConfiguration
import io.gatling.core.session.{Session, SessionPrivateAttributes}
import io.gatling.mqtt.protocol._
import io.netty.handler.ssl.util.InsecureTrustManagerFactory
import io.netty.handler.ssl.{IdentityCipherSuiteFilter, SslContext, SslContextBuilder, SslProvider}

import javax.net.ssl.KeyManagerFactory

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

object SslContextSupport extends StrictLogging {

  private val MqttSslContextAttributeName = SessionPrivateAttributes.generatePrivateAttribute("mqtt.ssl.sslContext")

  /**
   * Applies the optional factory to the user id. A non-fatal failure is logged and becomes None,
   * so the caller falls back to the shared key manager factory instead of failing the user.
   */
  private def resolvePerUserKeyManagerFactory(session: Session, perUserKeyManagerFactory: Option[Long => KeyManagerFactory]) =
    perUserKeyManagerFactory match {
      case Some(kmf) =>
        try {
          Some(kmf(session.userId))
        } catch {
          case NonFatal(e) =>
            logger.error("Can't build perUserKeyManagerFactory: " + e.rootMessage, e)
            None
        }
      case _ => None
    }

  def setSslContext(mqttProtocol: MqttProtocol, sslConfig: SslConfiguration): Session => Session = {
    if (mqttProtocol.useTls) {
      session =>
        val perUserKeyManagerFactory = resolvePerUserKeyManagerFactory(session, mqttProtocol.perUserKeyManagerFactory)
        val kmf = perUserKeyManagerFactory.orElse(sslConfig.keyManagerFactory)

        // With no trust manager factory and the insecure flag off, null is passed, and Netty then
        // uses the platform default trust managers.
        val sslContextBuilder = SslContextBuilder.forClient
          .sslProvider(if (sslConfig.useOpenSsl) SslProvider.OPENSSL else SslProvider.JDK)
          .keyManager(kmf.orNull)
          .trustManager(sslConfig.trustManagerFactory
          .orElse(if (sslConfig.useInsecureTrustManager) Some(InsecureTrustManagerFactory.INSTANCE) else None).orNull)
          .sessionCacheSize(sslConfig.sessionCacheSize)
          .sessionTimeout(sslConfig.sessionTimeout.toSeconds)

        if (sslConfig.enabledProtocols.nonEmpty) {
          val _ = sslContextBuilder.protocols(sslConfig.enabledProtocols.toArray: _*)
        }
        // An empty list passes null ciphers with a filter that defaults to supported suites;
        // otherwise exactly the configured suites are set.
        if (sslConfig.enabledCipherSuites.isEmpty) {
          val _ = sslContextBuilder.ciphers(null, IdentityCipherSuiteFilter.INSTANCE_DEFAULTING_TO_SUPPORTED_CIPHERS)
        } else {
          val _ = sslContextBuilder.ciphers(sslConfig.enabledCipherSuites.asJava)
        }

        session.set(MqttSslContextAttributeName, sslContextBuilder.build())
    } else {
      Session.Identity
    }
  }

  def sslContext(session: Session): Option[SslContext] =
    session.attributes.get(MqttSslContextAttributeName).map(_.asInstanceOf[SslContext])
}
