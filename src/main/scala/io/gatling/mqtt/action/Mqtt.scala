/*
 * Entry points of the MQTT DSL. Mqtt wraps a protocol and adds the wait and unmatched-message
 * builders, while MqttBuilder, keyed by request name, starts connect, subscribe and a two-step
 * publish, topic first and then body.
 */
package io.gatling.mqtt.action

import io.gatling.commons.validation.Validation
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.body.Body
import io.gatling.core.session.{Expression, Session}
import io.gatling.mqtt.action.builder._
import io.gatling.mqtt.protocol.{MqttProtocol, MqttProtocolBuilder}

final case class Mqtt(mqttProtocol: MqttProtocol) extends MqttProtocolBuilder {
  def waitForMessages: WaitForMessagesBuilder = WaitForMessagesBuilder.Default

  def processUnmatchedMessages(topic: Expression[String])(f: (List[MqttInboundMessage], Session) => Validation[Session]): ActionBuilder =
    new ProcessUnmatchedInboundMessagesBuilder(topic, f)
}

class MqttActionPublishBase(requestName: Expression[String], topic: Expression[String]) {
  /**
   * The three trailing options start as None.
   */
  def message(body: Body): PublishBuilder = new PublishBuilder(requestName, topic, body, None, None, None)
}

final case class MqttBuilder(requestName: Expression[String]) {
  def connect = new ConnectBuilder(requestName)
  /**
   * Both trailing options start as None.
   */
  def subscribe(topic: Expression[String]) = new SubscribeBuilder(requestName, topic, None, None)
  def publish(topic: Expression[String]) = new MqttActionPublishBase(requestName, topic)
}
