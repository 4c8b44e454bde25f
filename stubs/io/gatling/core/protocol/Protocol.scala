// Stand-in for the host load-test engine's protocol API.
package io.gatling.core.protocol

import io.gatling.core.CoreComponents
import io.gatling.core.session.Session

trait Protocol

/** Per-run components of a protocol: onStart prepares each user's session, onExit cleans it up. */
trait ProtocolComponents {
  def onStart: Session => Session
  def onExit: Session => Unit
}

trait ProtocolKey[P <: Protocol, C <: ProtocolComponents] {
  def newComponents(coreComponents: CoreComponents): P => C
}
