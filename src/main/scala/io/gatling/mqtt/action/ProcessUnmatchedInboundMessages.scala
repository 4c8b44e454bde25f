/*
 * Action that resolves a topic, takes the unmatched inbound messages the user's client has
 * collected for it, and lets a user function turn them into a new session.
 */
package io.gatling.mqtt.action

import io.gatling.commons.validation.{ Failure, Success, Validation }
import io.gatling.core.CoreComponents
import io.gatling.core.action.Action
import io.gatling.core.session.{ Expression, Session }
import io.gatling.mqtt.protocol.{ MqttClientInstance, MqttComponents }

/**
 * Hands the messages buffered on a topic, that nobody waited for, to f; the user goes on with the
 * session f returns.
 */
final class ProcessUnmatchedInboundMessages(
    topic: Expression[String],
    f: (List[MqttInboundMessage], Session) => Validation[Session],
    mqttComponents: MqttComponents,
    coreComponents: CoreComponents,
    val next: Action
) extends MqttAction(mqttComponents, coreComponents) {

  override val name = genName("mqttProcessUnmatchedMessages")

  override def execute(session: Session): Unit =
    (for {
      resolvedTopic <- topic(session)
      instance <- MqttClientInstance.getClient(session)
      // The for-comprehension stops at the first Failure, so f never runs when the topic cannot be
      // resolved or no client is found in the session.
      newSession <- f(instance.messageListener.collectUnmatchedInboundMessages(resolvedTopic), session)
    } yield newSession) match {
      case Success(newSession) => next ! newSession
      // Any failure is logged with the user id, and the user still moves on to next, with its
      // session marked as failed instead of stalling.
      case Failure(message) =>
        logger.error(s"${session.userId}: $message")
        next ! session.markAsFailed
    }
}
