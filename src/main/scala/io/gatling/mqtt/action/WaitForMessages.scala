/*
 * Action that looks up the user's client and hands the session, next and the timeout to its
 * message listener.
 */
package io.gatling.mqtt.action

import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.validation.{ Failure, Success }
import io.gatling.core.CoreComponents
import io.gatling.core.action.Action
import io.gatling.core.session.Session
import io.gatling.mqtt.protocol.{ MqttClientInstance, MqttComponents }

/**
 * Holds the user until every expectation of its connection is settled, or until the timeout.
 */
final class WaitForMessages(timeout: FiniteDuration, mqttComponents: MqttComponents, coreComponents: CoreComponents, val next: Action)
    extends MqttAction(mqttComponents, coreComponents) {

  override val name = genName("mqttWaitForMessages")

  override def execute(session: Session): Unit =
    MqttClientInstance.getClient(session) match {
      // On success this action does not send the session on itself; next goes to the listener
      // instead. Without a client, the user moves on at once, marked as failed.
      case Success(instance) => instance.messageListener.onWaitForAllReceived(session, next, timeout)
      case Failure(message) =>
        logger.error(s"${session.userId}: $message")
        next ! session.markAsFailed
    }
}
