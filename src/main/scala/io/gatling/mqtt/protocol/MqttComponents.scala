/*
 * Hooks MQTT into each virtual user's lifecycle. On start it records usage and, when TLS is on,
 * stores an SSL context in the session. On exit it closes the user's client and then stops its
 * topic listener.
 */
package io.gatling.mqtt.protocol

import io.gatling.commons.validation._
import io.gatling.core.config.SslConfiguration
import io.gatling.core.protocol.ProtocolComponents
import io.gatling.core.session.Session
import io.gatling.mqtt.enterprise.Usage
import io.gatling.mqtt.ssl.SslContextSupport

final class MqttComponents (val mqttProtocol: MqttProtocol, sslConfig: SslConfiguration) extends ProtocolComponents {

  override def onStart: Session => Session = { session =>
    Usage.onNewUser()
    SslContextSupport.setSslContext(mqttProtocol, sslConfig)(session)
  }

  override def onExit: Session => Unit = session =>
    MqttClientInstance.getClient(session) match {
      case Success(instance: MqttClientInstance) =>
        instance.client.close()
        instance.messageListener.stop()
      // A user that never stored a client makes exit a no-op.
      case _ =>
    }
}
