/*
 * Runs the bundled Example scenario against an anonymous broker and checks that every request was
 * OK.
 */
package io.gatling.runner

import io.gatling.core.stats.RequestStats
import io.gatling.mqtt.MqttBroker

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExampleTest {

  @Test
  def exampleScenarioIsOkForEveryUser(): Unit = {
    val broker = MqttBroker.anonymous
    try {
      val result = Example.run("localhost", broker.port)

      assertTrue(result.finished)
      // The map must hold exactly these three names, each OK three times, and nothing else.
      assertEquals(Map("Connect" -> RequestStats(ok = 3), "Subscribe" -> RequestStats(ok = 3), "Publish" -> RequestStats(ok = 3)), result.stats.requests)
    } finally broker.close()
  }
}
