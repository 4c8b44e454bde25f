/*
 * Counts started MQTT users in a process-wide atomic counter and logs each new total at debug
 * level.
 */
package io.gatling.mqtt.enterprise

import java.util.concurrent.atomic.AtomicLong

import com.typesafe.scalalogging.StrictLogging

object Usage extends StrictLogging {
  private val users = new AtomicLong

  def onNewUser(): Unit = logger.debug(s"MQTT users started: ${users.incrementAndGet()}")
}
