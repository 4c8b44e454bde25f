/*
 * Action that publishes a body to a topic with a fixed QoS and retain flag, resolving the name,
 * topic and payload from the session. When an expectation is set, the payload's correlation id is
 * worked out first. That id and the expectation go to sendAndRecord together with the publish call
 * to run on the client.
 */
package io.gatling.mqtt.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation.Validation
import io.gatling.core.CoreComponents
import io.gatling.core.action.{ Action, RequestAction }
import io.gatling.core.body.Body
import io.gatling.core.session.{ Expression, Session }
import io.gatling.mqtt.check.MqttExpectation
import io.gatling.mqtt.protocol.{ MqttClientInstance, MqttComponents }
import io.netty.handler.codec.mqtt.MqttQoS

final class Publish(
    val requestName: Expression[String],
    topic: Expression[String],
    body: Body,
    qos: MqttQoS,
    retain: Boolean,
    expectation: Option[MqttExpectation],
    mqttComponents: MqttComponents,
    coreComponents: CoreComponents,
    val next: Action
) extends MqttAction(mqttComponents, coreComponents)
    with RequestAction {

  override val name = genName("mqttPublish")

  override val clock: Clock = coreComponents.clock

  /**
   * The correlation id is only resolved when a reply is awaited, on the same topic.
   */
  override def sendRequest(session: Session): Validation[Unit] =
    for {
      reqName <- requestName(session)
      resolvedTopic <- topic(session)
      payload <- MqttPayload(body, session)
      // Validation.NoneSuccess keeps correlationId an Option: None when nothing is awaited. A
      // failing correlator stops the publish before anything is sent.
      correlationId <- if (expectation.isDefined) resolveCorrelationId(payload, session) else Validation.NoneSuccess
      instance <- MqttClientInstance.getClient(session)
    } yield sendAndRecord(instance, resolvedTopic, correlationId, expectation, reqName, session, next)(_.publish(resolvedTopic, payload.byteBuf, qos, retain))
}
