/*
 * Base for MQTT actions. It works out an optional correlation id from the protocol's correlator
 * and sends a message through a user's client. The request is recorded either when the send future
 * completes or, when an expectation is given, by the client's message listener that waits for the
 * reply. Subclasses resolve the id first, then pass a send function to sendAndRecord.
 */
package io.gatling.mqtt.action

import io.gatling.commons.stats.{ KO, OK }
import io.gatling.commons.util.Throwables._
import io.gatling.commons.validation.Validation
import io.gatling.core.CoreComponents
import io.gatling.core.action.{ Action, ExitableAction }
import io.gatling.core.session.Session
import io.gatling.core.util.NameGen
import io.gatling.mqtt.check.MqttExpectation
import io.gatling.mqtt.client.MqttClient
import io.gatling.mqtt.client.NettyFutures.PimpedNettyFuture
import io.gatling.mqtt.enterprise.MqttStatsEngineAdapterFactory
import io.gatling.mqtt.protocol.{ MqttClientInstance, MqttComponents }
import io.netty.util.concurrent.Future

abstract class MqttAction(
    mqttComponents: MqttComponents,
    coreComponents: CoreComponents
) extends ExitableAction with NameGen {

  override val statsEngine = coreComponents.statsEngine
  import mqttComponents._

  def resolveCorrelationId(payload: MqttPayload, session: Session): Validation[Option[String]] =
    // Without a correlator the result is a successful None, so the message goes out uncorrelated.
    // A failed Validation from the payload is passed on unchanged.
    mqttProtocol.correlator match {
      case Some(correlator) =>
        // A new prepared cache is built on each call, so no check state is shared between
        // messages.
        val preparedCache = io.gatling.core.check.Check.newPreparedCache
        payload.correlationId(correlator, session, preparedCache).map(Some(_))

      case _ =>
        Validation.NoneSuccess
    }

  private val statsEngineAdapter = MqttStatsEngineAdapterFactory(statsEngine)

  /**
   * Without an expectation, the request is recorded when the client's future completes. With one,
   * the wait is registered before sending, so that a reply can't come first, and the topic
   * listener records the request; a non-blocking expectation lets the user go on at once.
   */
  def sendAndRecord(
      instance: MqttClientInstance,
      topic: String,
      correlationId: Option[String],
      expectation: Option[MqttExpectation],
      requestName: String,
      session: Session,
      next: Action
  )(send: MqttClient => Future[Void]): Unit = {
    // Taken before the wait is registered and before sending, so the recorded time covers the send
    // and, with an expectation, the wait for the reply.
    val sentTimestamp = coreComponents.clock.nowMillis
    expectation match {
      case Some(exp) =>
        instance.messageListener.onWaitForMessage(topic, correlationId, requestName, sentTimestamp, session, next, exp)
        send(instance.client)
        if (!exp.blocking) {
          next ! session
        }

      case _ =>
        send(instance.client).onComplete { result =>
          // A failed future gives a KO carrying the root cause message and marks the session as
          // failed. A successful one gives OK and passes the session on unchanged.
          val error = result.failed.toOption.map(_.rootMessage)
          statsEngineAdapter.logResponseOnly(session.scenario, session.groups, requestName, sentTimestamp, coreComponents.clock.nowMillis, if (error.isEmpty) OK else KO, None, error)
          next ! (if (error.isEmpty) session else session.markAsFailed)
        }
    }
  }
}
