/*
 * Builds the Connect action from the request name, the MQTT components registered for the scenario
 * under MqttProtocolKey, and the core components of the scenario context.
 */
package io.gatling.mqtt.action.builder

import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, ScenarioContext }
import io.gatling.core.session.Expression
import io.gatling.mqtt.action.Connect
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey

final class ConnectBuilder(requestName: Expression[String]) extends ActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action =
    new Connect(requestName, ctx.components(MqttProtocolKey), ctx.coreComponents, next)
}
