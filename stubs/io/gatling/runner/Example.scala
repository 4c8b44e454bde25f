// Example load test, run by the stand-in runner: users connect to a broker, subscribe to a topic,
// publish to it and await their message back.
package io.gatling.runner

import scala.concurrent.duration._

import io.gatling.core.Predef._
import io.gatling.core.body.StringBody
import io.gatling.mqtt.Predef._
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey
import io.netty.handler.codec.mqtt.MqttQoS

object Example {

  def run(host: String, port: Int, users: Int = 3): RunResult =
    Runner.run(
      MqttProtocolKey,
      mqtt.broker(host, port).qos(MqttQoS.AT_LEAST_ONCE).mqttProtocol,
      "example",
      users,
      List(
        mqtt("Connect").connect,
        mqtt("Subscribe").subscribe("example/greetings"),
        mqtt("Publish").publish("example/greetings").message(StringBody("""{"greeting":"hello"}""")).await(5.seconds, jsonPath("$.greeting").is("hello")),
        mqtt.waitForMessages.timeout(5.seconds)
      )
    )

  /** Arguments: broker host and port, localhost 1883 by default. */
  def main(args: Array[String]): Unit = {
    val result = run(args.lift(0).getOrElse("localhost"), args.lift(1).fold(1883)(_.toInt))
    println(result.stats.summary)
    sys.exit(if (result.finished && result.stats.requests.values.forall(_.ko == 0)) 0 else 1)
  }
}
