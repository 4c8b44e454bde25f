/*
 * Callback contract for topic messages. Implementations receive publishes, register waits for a
 * message on a topic with an optional correlation id and expectation, and wait for all expected
 * messages within a timeout. They also return unmatched inbound messages per topic and stop.
 */
package io.gatling.mqtt.client

import scala.concurrent.duration.FiniteDuration

import io.gatling.core.action.Action
import io.gatling.core.session.Session
import io.gatling.mqtt.action.MqttInboundMessage
import io.gatling.mqtt.check.MqttExpectation

trait MqttTopicListener {
  def onMessageReceived(message: io.netty.handler.codec.mqtt.MqttPublishMessage): Unit

  def onWaitForMessage(topic: String,
                       maybeCorrelationId: Option[String],
                       requestName: String,
                       sentTimestamp: Long,
                       session: Session,
                       next: Action,
                       expectation: MqttExpectation): Unit

  def onWaitForAllReceived(session: Session,
                           next: Action,
                           timeout: FiniteDuration): Unit

  def collectUnmatchedInboundMessages(topic: String): List[MqttInboundMessage]

  def stop(): Unit
}
