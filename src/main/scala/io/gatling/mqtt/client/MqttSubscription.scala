/*
 * Pairs a required non-null topic with a mutable called flag.
 */
package io.gatling.mqtt.client

final case class MqttSubscription(topic: String) {
  require(topic != null, "topic musn't be null")
  var called = false
}
