package io.gatling.mqtt.check

import scala.concurrent.duration.FiniteDuration

/**
 * A message awaited after a request: a blocking one holds the user until it is matched or times
 * out, a non-blocking one lets the user go on.
 */
final case class MqttExpectation(checks: List[MqttCheck], timeout: FiniteDuration, blocking: Boolean)
