/*
 * Builds WaitForMessages with a timeout that starts at Default's 60 seconds and can be replaced
 * through timeout, which returns a new builder.
 */
package io.gatling.mqtt.action.builder

import scala.concurrent.duration._

import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, ScenarioContext }
import io.gatling.mqtt.action.WaitForMessages
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey

object WaitForMessagesBuilder {
  /**
   * This is the shared starting point; since builders are immutable, it can be reused freely.
   */
  val Default = new WaitForMessagesBuilder(60.seconds)
}

final class WaitForMessagesBuilder(waitTimeout: FiniteDuration) extends ActionBuilder {

  def timeout(timeout: FiniteDuration): WaitForMessagesBuilder = new WaitForMessagesBuilder(timeout)

  override def build(ctx: ScenarioContext, next: Action): Action =
    new WaitForMessages(waitTimeout, ctx.components(MqttProtocolKey), ctx.coreComponents, next)
}
