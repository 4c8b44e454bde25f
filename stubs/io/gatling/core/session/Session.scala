// Stand-in for the host load-test engine's session API: a virtual user's state, only the members
// this module and the runner call.
package io.gatling.core.session

import io.gatling.commons.validation._
import io.netty.channel.EventLoop

final case class Session(
    scenario: String,
    userId: Long,
    eventLoop: EventLoop,
    attributes: Map[String, Any] = Map.empty,
    groups: List[String] = Nil,
    failed: Boolean = false
) {
  def set(key: String, value: Any): Session = copy(attributes = attributes + (key -> value))

  def markAsFailed: Session = copy(failed = true)
}

object Session {
  val Identity: Session => Session = identity
}

object SessionPrivateAttributes {
  def generatePrivateAttribute(base: String): String = "gatling." + base
}

object ExpressionLanguage {
  private val Placeholder = "#\\{([^}]+)}".r

  /** Resolves each #{name} of a string against the session's attributes. */
  def compile(string: String): Expression[String] =
    if (Placeholder.findFirstIn(string).isEmpty) {
      val constant = string.success
      _ => constant
    } else { session =>
      Placeholder.findAllMatchIn(string).map(_.group(1)).find(!session.attributes.contains(_)) match {
        case Some(name) => s"No attribute named '$name' is defined".failure
        case _          => Placeholder.replaceAllIn(string, m => java.util.regex.Matcher.quoteReplacement(session.attributes(m.group(1)).toString)).success
      }
    }
}
