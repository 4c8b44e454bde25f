/*
 * Adapter that lets MQTT code report to Gatling's StatsEngine. Sending a request records nothing
 * and a response is forwarded as is, so each request appears in the stats once, with its start and
 * end timestamps.
 */
package io.gatling.mqtt.enterprise

import io.gatling.commons.stats.Status
import io.gatling.core.stats.StatsEngine

object MqttStatsEngineAdapterFactory {
  def apply(statsEngine: StatsEngine): MqttStatsEngineAdapter = new MqttStatsEngineAdapter(statsEngine)
}

final class MqttStatsEngineAdapter(statsEngine: StatsEngine) {

  /**
   * The stats engine records a request once, with its response, so sending it records nothing.
   */
  def logRequest(scenario: String, groups: List[String], requestName: String, timestamp: Long, expectingResponse: Boolean): Unit = ()

  def logResponseOnly(
      scenario: String,
      groups: List[String],
      requestName: String,
      startTimestamp: Long,
      endTimestamp: Long,
      status: Status,
      responseCode: Option[String],
      message: Option[String]
  ): Unit =
    // All arguments pass through unchanged, including status and the optional code and message.
    statsEngine.logResponse(scenario, groups, requestName, startTimestamp, endTimestamp, status, responseCode, message)
}
