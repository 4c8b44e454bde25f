/*
 * Stores and retrieves a virtual user's MQTT client record in the Gatling session under a private
 * attribute. setClient returns a new session holding the record, and getClient returns it as a
 * Validation that fails until a client has been set.
 */
package io.gatling.mqtt.protocol

import io.gatling.commons.validation._
import io.gatling.core.session.{SessionPrivateAttributes, Session}
import io.gatling.mqtt.client.{MqttTopicListener, MqttClient}

object MqttClientInstance {
  private val MqttClientInstanceAttributeName = SessionPrivateAttributes.generatePrivateAttribute("mqtt.client")

  def setClient(session: Session, client: MqttClientInstance): Session = session.set(MqttClientInstanceAttributeName, client)

  def getClient(session: Session): Validation[MqttClientInstance] =
    session.attributes.get(MqttClientInstanceAttributeName) match {
      // The cast relies on this key being written only through setClient.
      case Some(mqttClient) => mqttClient.asInstanceOf[MqttClientInstance].success
      case _ => "Couldn't fetch MQTT client".failure
    }
}

final case class MqttClientInstance(client: MqttClient, id: Long, messageListener: MqttTopicListener)
