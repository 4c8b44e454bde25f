/*
 * Immutable builder for Subscribe: qos, await and expect each return a copy with one option set.
 * build resolves an unset QoS against the MQTT protocol when the scenario is built.
 */
package io.gatling.mqtt.action.builder

import scala.concurrent.duration.FiniteDuration

import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, ScenarioContext }
import io.gatling.core.session.Expression
import io.gatling.mqtt.action.Subscribe
import io.gatling.mqtt.check.{ MqttCheck, MqttExpectation }
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey
import io.netty.handler.codec.mqtt.MqttQoS

/**
 * Unset QoS falls back to the protocol's. await holds the user until a message on the topic is
 * received and checked, expect lets it go on.
 */
final class SubscribeBuilder(
    requestName: Expression[String],
    topic: Expression[String],
    maybeQos: Option[MqttQoS],
    maybeExpectation: Option[MqttExpectation]
) extends ActionBuilder {

  def qos(qos: MqttQoS): SubscribeBuilder = new SubscribeBuilder(requestName, topic, Some(qos), maybeExpectation)

  /**
   * A later await or expect overrides an earlier one; the blocking flag is the only difference
   * between the two.
   */
  def await(timeout: FiniteDuration, checks: MqttCheck*): SubscribeBuilder =
    new SubscribeBuilder(requestName, topic, maybeQos, Some(MqttExpectation(checks.toList, timeout, blocking = true)))

  def expect(timeout: FiniteDuration, checks: MqttCheck*): SubscribeBuilder =
    new SubscribeBuilder(requestName, topic, maybeQos, Some(MqttExpectation(checks.toList, timeout, blocking = false)))

  override def build(ctx: ScenarioContext, next: Action): Action = {
    val mqttComponents = ctx.components(MqttProtocolKey)
    // The fallback comes from mqttComponents.mqttProtocol, so a protocol-level qos setting applies
    // to every subscribe that does not set its own.
    new Subscribe(requestName, topic, maybeQos.getOrElse(mqttComponents.mqttProtocol.qos), maybeExpectation, mqttComponents, ctx.coreComponents, next)
  }
}
