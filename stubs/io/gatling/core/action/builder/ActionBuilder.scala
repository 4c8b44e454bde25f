// Stand-in for the host load-test engine's action builders and the scenario context they build in.
package io.gatling.core.action.builder

import io.gatling.core.CoreComponents
import io.gatling.core.action.Action
import io.gatling.core.protocol.{ ProtocolComponents, ProtocolKey }

final case class ScenarioContext(coreComponents: CoreComponents, protocolComponents: Map[ProtocolKey[_, _], ProtocolComponents]) {
  def components[C <: ProtocolComponents](key: ProtocolKey[_, C]): C = protocolComponents(key).asInstanceOf[C]
}

trait ActionBuilder {
  def build(ctx: ScenarioContext, next: Action): Action
}
