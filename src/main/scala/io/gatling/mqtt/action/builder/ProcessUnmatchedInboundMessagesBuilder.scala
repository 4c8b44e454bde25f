/*
 * Builds ProcessUnmatchedInboundMessages from a topic expression and a user function over the
 * unmatched messages. It wires in the MQTT components found under MqttProtocolKey and the next
 * action.
 */
package io.gatling.mqtt.action.builder

import io.gatling.commons.validation.Validation
import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, ScenarioContext }
import io.gatling.core.session.{ Expression, Session }
import io.gatling.mqtt.action.{ MqttInboundMessage, ProcessUnmatchedInboundMessages }
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey

final class ProcessUnmatchedInboundMessagesBuilder(topic: Expression[String], f: (List[MqttInboundMessage], Session) => Validation[Session])
    extends ActionBuilder {

  override def build(ctx: ScenarioContext, next: Action): Action =
    new ProcessUnmatchedInboundMessages(topic, f, ctx.components(MqttProtocolKey), ctx.coreComponents, next)
}
