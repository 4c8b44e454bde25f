/*
 * Declares the client operations an MQTT scenario drives: connecting with a connection and a topic
 * listener, subscribing, unsubscribing, publishing and closing. Each network operation returns a
 * Netty Future rather than a direct result, and the four publish overloads differ in whether QoS
 * and retain are given.
 */
package io.gatling.mqtt.client

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.mqtt.{MqttConnectReturnCode, MqttQoS}
import io.netty.util.concurrent.Future

trait MqttClient {

  def connect(connectionListener: MqttConnectionListener, topicListener: MqttTopicListener): Future[MqttConnectReturnCode]

  def clientConfig: MqttClientConfig

  def reconnectsAttempted: Int

  def subscribe(topic: String, qos: MqttQoS): Future[Void]

  def unsubscribe(topic: String): Future[Void]

  def publish(topic: String, payload: ByteBuf): Future[Void]

  def publish(topic: String, payload: ByteBuf, qos: MqttQoS): Future[Void]

  def publish(topic: String, payload: ByteBuf, retain: Boolean): Future[Void]

  def publish(topic: String, payload: ByteBuf, qos: MqttQoS, retain: Boolean): Future[Void]

  def close(): Unit

}
