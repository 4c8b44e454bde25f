/*
 * Entry point of the MQTT DSL: mqtt starts a protocol definition from MqttProtocol.Default, and
 * mqtt(name) starts a request builder. The implicit materializers turn Gatling's generic check
 * builders into checks of one of two kinds: checks over a ByteBuf, used on received messages, or
 * checks over a String, used on published text payloads. The implicit search picks one from the
 * check type T and the extracted type P. checkBuilder2MqttCheck lets a check builder be passed
 * wherever an MqttCheck is expected, such as await and expect, and it only ever uses the buffer
 * materializers.
 */
package io.gatling.mqtt

import java.io.InputStream

import io.gatling.core.check.{ Check, CheckBuilder, CheckMaterializer }
import io.gatling.core.check.bytes.BodyBytesCheckType
import io.gatling.core.check.jmespath.JmesPathCheckType
import io.gatling.core.check.jsonpath.JsonPathCheckType
import io.gatling.core.check.regex.RegexCheckType
import io.gatling.core.check.stream.BodyStreamCheckType
import io.gatling.core.check.string.BodyStringCheckType
import io.gatling.core.check.substring.SubstringCheckType
import io.gatling.core.json.JsonParsers
import io.gatling.core.session.Expression
import io.gatling.mqtt.action.{ Mqtt, MqttBuilder }
import io.gatling.mqtt.check.{ BufferCorrelatorCheckMaterializer, MqttCheck, TextCorrelatorCheckMaterializer }
import io.gatling.mqtt.protocol.MqttProtocol
import io.netty.buffer.ByteBuf

import com.fasterxml.jackson.databind.JsonNode

object Predef {

  def mqtt: Mqtt = Mqtt(MqttProtocol.Default)

  def mqtt(requestName: Expression[String]): MqttBuilder = MqttBuilder(requestName)

  /**
   * One parser holder is shared by every JSONPath and JMESPath materializer below, for both buffer
   * and text payloads.
   */
  private val jsonParsers = new JsonParsers

  /**
   * These shorthands name the two payload forms a check can run on; correlateBy asks for one text
   * and one buffer materializer for the same T and P.
   */
  type BufferMaterializer[T, P] = CheckMaterializer[T, MqttCheck, ByteBuf, P]
  type TextMaterializer[T, P] = CheckMaterializer[T, Check[String], String, P]

  // checks on received payloads, for expectations and correlateBy
  implicit val mqttBufferBodyBytesMaterializer: BufferMaterializer[BodyBytesCheckType, Array[Byte]] = BufferCorrelatorCheckMaterializer.BodyBytes
  /**
   * This shares BodyBytesCheckType with the bytes materializer; only P, Int here against
   * Array[Byte], tells the implicit search which one to pick.
   */
  implicit val mqttBufferBodyLengthMaterializer: BufferMaterializer[BodyBytesCheckType, Int] = BufferCorrelatorCheckMaterializer.BodyLength
  implicit val mqttBufferBodyStringMaterializer: BufferMaterializer[BodyStringCheckType, String] = BufferCorrelatorCheckMaterializer.BodyString
  implicit val mqttBufferBodyStreamMaterializer: BufferMaterializer[BodyStreamCheckType, () => InputStream] = BufferCorrelatorCheckMaterializer.BodyStream
  implicit val mqttBufferRegexMaterializer: BufferMaterializer[RegexCheckType, String] = BufferCorrelatorCheckMaterializer.Regex
  implicit val mqttBufferSubstringMaterializer: BufferMaterializer[SubstringCheckType, String] = BufferCorrelatorCheckMaterializer.Substring
  implicit val mqttBufferJsonPathMaterializer: BufferMaterializer[JsonPathCheckType, JsonNode] = BufferCorrelatorCheckMaterializer.jsonPath(jsonParsers)
  implicit val mqttBufferJmesPathMaterializer: BufferMaterializer[JmesPathCheckType, JsonNode] = BufferCorrelatorCheckMaterializer.jmesPath(jsonParsers)

  // checks on published text payloads, for correlateBy
  implicit val mqttTextBodyBytesMaterializer: TextMaterializer[BodyBytesCheckType, Array[Byte]] = TextCorrelatorCheckMaterializer.BodyBytes
  /**
   * Text payloads get no body-stream materializer in this scope, so a stream check finds no text
   * materializer and cannot be given to correlateBy.
   */
  implicit val mqttTextBodyLengthMaterializer: TextMaterializer[BodyBytesCheckType, Int] = TextCorrelatorCheckMaterializer.BodyLength
  implicit val mqttTextBodyStringMaterializer: TextMaterializer[BodyStringCheckType, String] = TextCorrelatorCheckMaterializer.BodyString
  implicit val mqttTextRegexMaterializer: TextMaterializer[RegexCheckType, String] = TextCorrelatorCheckMaterializer.Regex
  implicit val mqttTextSubstringMaterializer: TextMaterializer[SubstringCheckType, String] = TextCorrelatorCheckMaterializer.Substring
  implicit val mqttTextJsonPathMaterializer: TextMaterializer[JsonPathCheckType, JsonNode] = TextCorrelatorCheckMaterializer.jsonPath(jsonParsers)
  implicit val mqttTextJmesPathMaterializer: TextMaterializer[JmesPathCheckType, JsonNode] = TextCorrelatorCheckMaterializer.jmesPath(jsonParsers)

  /**
   * When no buffer materializer exists for the pair T, P, the conversion is not found and the code
   * fails to compile rather than at run time.
   */
  implicit def checkBuilder2MqttCheck[T, P](checkBuilder: CheckBuilder[T, P])(implicit materializer: BufferMaterializer[T, P]): MqttCheck =
    materializer.materialize(checkBuilder)
}
