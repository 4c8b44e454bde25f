/*
 * Holds the topic, payload bytes, retain flag and QoS of a last will.
 */
package io.gatling.mqtt.client

import io.netty.handler.codec.mqtt.MqttQoS

final case class MqttLastWill(
    topic:   String,
    message: Array[Byte],
    retain:  Boolean,
    qos:     MqttQoS
)
