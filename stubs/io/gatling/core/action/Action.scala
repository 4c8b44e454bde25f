// Stand-in for the host load-test engine's action API: a chain of actions that virtual users go
// through.
package io.gatling.core.action

import io.gatling.commons.stats.KO
import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.stats.StatsEngine

import com.typesafe.scalalogging.StrictLogging

trait Action {
  def name: String

  def execute(session: Session): Unit

  def !(session: Session): Unit = execute(session)
}

trait ExitableAction extends Action with StrictLogging {
  def statsEngine: StatsEngine

  def next: Action
}

/** An action sending one request: a Failure is recorded as KO with its message and the user goes on marked failed. */
trait RequestAction extends ExitableAction {
  def requestName: Expression[String]

  def clock: Clock

  def sendRequest(session: Session): Validation[Unit]

  override def execute(session: Session): Unit =
    sendRequest(session) match {
      case Failure(message) =>
        val resolvedName = requestName(session) match {
          case Success(requestName) => requestName
          case _                    => name
        }
        logger.debug(s"${session.userId}: $resolvedName failed: $message")
        val now = clock.nowMillis
        statsEngine.logResponse(session.scenario, session.groups, resolvedName, now, now, KO, None, Some(message))
        next ! session.markAsFailed
      case _ =>
    }
}
