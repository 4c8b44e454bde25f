/*
 * Immutable builder for Publish: each setter returns a new builder with one option changed. build
 * fills an unset QoS and retain flag from the protocol found in the scenario context.
 */
package io.gatling.mqtt.action.builder

import scala.concurrent.duration.FiniteDuration

import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, ScenarioContext }
import io.gatling.core.body.Body
import io.gatling.core.session.Expression
import io.gatling.mqtt.action.Publish
import io.gatling.mqtt.check.{ MqttCheck, MqttExpectation }
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey
import io.netty.handler.codec.mqtt.MqttQoS

/**
 * Unset QoS and retain fall back to the protocol's. await holds the user until a message on the
 * published topic is received and checked, expect lets it go on.
 */
final class PublishBuilder(
    requestName: Expression[String],
    topic: Expression[String],
    body: Body,
    maybeQos: Option[MqttQoS],
    maybeRetain: Option[Boolean],
    maybeExpectation: Option[MqttExpectation]
) extends ActionBuilder {

  def qos(qos: MqttQoS): PublishBuilder = new PublishBuilder(requestName, topic, body, Some(qos), maybeRetain, maybeExpectation)

  def retain(retain: Boolean): PublishBuilder = new PublishBuilder(requestName, topic, body, maybeQos, Some(retain), maybeExpectation)

  /**
   * Calling await or expect again replaces any earlier expectation rather than adding one; with no
   * checks, the expectation holds only the timeout and the blocking flag.
   */
  def await(timeout: FiniteDuration, checks: MqttCheck*): PublishBuilder =
    new PublishBuilder(requestName, topic, body, maybeQos, maybeRetain, Some(MqttExpectation(checks.toList, timeout, blocking = true)))

  def expect(timeout: FiniteDuration, checks: MqttCheck*): PublishBuilder =
    new PublishBuilder(requestName, topic, body, maybeQos, maybeRetain, Some(MqttExpectation(checks.toList, timeout, blocking = false)))

  override def build(ctx: ScenarioContext, next: Action): Action = {
    // Defaults are read when the scenario is built, so the action keeps fixed values. For example,
    // with maybeQos None and protocol qos AT_MOST_ONCE, every run of this publish uses
    // AT_MOST_ONCE.
    val mqttComponents = ctx.components(MqttProtocolKey)
    import mqttComponents.mqttProtocol
    new Publish(
      requestName,
      topic,
      body,
      maybeQos.getOrElse(mqttProtocol.qos),
      maybeRetain.getOrElse(mqttProtocol.retain),
      maybeExpectation,
      mqttComponents,
      ctx.coreComponents,
      next
    )
  }
}
