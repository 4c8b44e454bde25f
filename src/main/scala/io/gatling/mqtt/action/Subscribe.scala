/*
 * Action that subscribes the user's client to a topic at a given QoS. It resolves the request name
 * and topic from the session and hands the subscribe call to sendAndRecord together with the
 * optional expectation.
 */
package io.gatling.mqtt.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation.Validation
import io.gatling.core.CoreComponents
import io.gatling.core.action.{ Action, RequestAction }
import io.gatling.core.session.{ Expression, Session }
import io.gatling.mqtt.check.MqttExpectation
import io.gatling.mqtt.protocol.{ MqttClientInstance, MqttComponents }
import io.netty.handler.codec.mqtt.MqttQoS

final class Subscribe(
    val requestName: Expression[String],
    topic: Expression[String],
    qos: MqttQoS,
    expectation: Option[MqttExpectation],
    mqttComponents: MqttComponents,
    coreComponents: CoreComponents,
    val next: Action
) extends MqttAction(mqttComponents, coreComponents)
    with RequestAction {

  override val name = genName("mqttSubscribe")

  override val clock: Clock = coreComponents.clock

  override def sendRequest(session: Session): Validation[Unit] =
    for {
      reqName <- requestName(session)
      resolvedTopic <- topic(session)
      instance <- MqttClientInstance.getClient(session)
    } yield sendAndRecord(instance, resolvedTopic, None, expectation, reqName, session, next)(_.subscribe(resolvedTopic, qos))
}
