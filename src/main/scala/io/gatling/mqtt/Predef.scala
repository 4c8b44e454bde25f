package io.gatling.mqtt

import io.gatling.core.check.{ CheckBuilder, CheckMaterializer }
import io.gatling.core.json.JsonParsers
import io.gatling.core.session.Expression
import io.gatling.mqtt.action.{ Mqtt, MqttBuilder }
import io.gatling.mqtt.check.{ BufferCorrelatorCheckMaterializer, MqttCheck, TextCorrelatorCheckMaterializer }
import io.gatling.mqtt.protocol.MqttProtocol
import io.netty.buffer.ByteBuf

object Predef {

  def mqtt: Mqtt = Mqtt(MqttProtocol.Default)

  def mqtt(requestName: Expression[String]): MqttBuilder = MqttBuilder(requestName)

  private val jsonParsers = new JsonParsers

  // checks on received payloads, for expectations and correlateBy
  implicit val mqttBufferBodyBytesMaterializer = BufferCorrelatorCheckMaterializer.BodyBytes
  implicit val mqttBufferBodyLengthMaterializer = BufferCorrelatorCheckMaterializer.BodyLength
  implicit val mqttBufferBodyStringMaterializer = BufferCorrelatorCheckMaterializer.BodyString
  implicit val mqttBufferBodyStreamMaterializer = BufferCorrelatorCheckMaterializer.BodyStream
  implicit val mqttBufferRegexMaterializer = BufferCorrelatorCheckMaterializer.Regex
  implicit val mqttBufferSubstringMaterializer = BufferCorrelatorCheckMaterializer.Substring
  implicit val mqttBufferJsonPathMaterializer = BufferCorrelatorCheckMaterializer.jsonPath(jsonParsers)
  implicit val mqttBufferJmesPathMaterializer = BufferCorrelatorCheckMaterializer.jmesPath(jsonParsers)

  // checks on published text payloads, for correlateBy
  implicit val mqttTextBodyBytesMaterializer = TextCorrelatorCheckMaterializer.BodyBytes
  implicit val mqttTextBodyLengthMaterializer = TextCorrelatorCheckMaterializer.BodyLength
  implicit val mqttTextBodyStringMaterializer = TextCorrelatorCheckMaterializer.BodyString
  implicit val mqttTextRegexMaterializer = TextCorrelatorCheckMaterializer.Regex
  implicit val mqttTextSubstringMaterializer = TextCorrelatorCheckMaterializer.Substring
  implicit val mqttTextJsonPathMaterializer = TextCorrelatorCheckMaterializer.jsonPath(jsonParsers)
  implicit val mqttTextJmesPathMaterializer = TextCorrelatorCheckMaterializer.jmesPath(jsonParsers)

  implicit def checkBuilder2MqttCheck[T, P](checkBuilder: CheckBuilder[T, P])(implicit materializer: CheckMaterializer[T, MqttCheck, ByteBuf, P]): MqttCheck =
    materializer.materialize(checkBuilder)
}
