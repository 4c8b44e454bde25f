/*
 * Builds the check materializers that turn a Netty ByteBuf message payload into the value each
 * Gatling check type reads: raw bytes, readable length, UTF-8 text, parsed JSON, or a factory of
 * input streams. Every materializer here is the same generic class, which hands the ByteBuf to the
 * check unchanged, so only the Preparer passed in differs between them.
 */
package io.gatling.mqtt.check

import java.io.InputStream

import io.gatling.commons.validation._
import io.gatling.core.check.bytes.BodyBytesCheckType
import io.gatling.core.check.jmespath.JmesPathCheckType
import io.gatling.core.check.jsonpath.JsonPathCheckType
import io.gatling.core.check.regex.RegexCheckType
import io.gatling.core.check.string.BodyStringCheckType
import io.gatling.core.check.{ Check, CheckMaterializer, Preparer }
import io.gatling.core.json.JsonParsers
import io.netty.buffer.{ ByteBuf, ByteBufInputStream }
import java.nio.charset.StandardCharsets._

import com.fasterxml.jackson.databind.JsonNode
import io.gatling.core.check.stream.BodyStreamCheckType
import io.gatling.core.check.substring.SubstringCheckType
import io.gatling.netty.util.ByteBufUtils._
import io.gatling.netty.util.Utf8ByteBufCharsetDecoder._

/**
 * The identity function means the check's response is the ByteBuf itself. All conversion happens
 * in the preparer, whose result is a Validation, so a failing preparer fails the check.
 */
final class BufferCorrelatorCheckMaterializer[T, P](override val preparer: Preparer[ByteBuf, P])
    extends CheckMaterializer[T, Check[ByteBuf], ByteBuf, P](identity)

object BufferCorrelatorCheckMaterializer {

  val BodyBytes: CheckMaterializer[BodyBytesCheckType, Check[ByteBuf], ByteBuf, Array[Byte]] =
    new BufferCorrelatorCheckMaterializer[BodyBytesCheckType, Array[Byte]](byteBuf => byteBuf2Bytes(byteBuf).success)

  /**
   * The value is readableBytes, the count between the reader and writer indexes, so a buffer
   * holding a 5-byte payload gives 5.
   */
  val BodyLength: CheckMaterializer[BodyBytesCheckType, Check[ByteBuf], ByteBuf, Int] =
    new BufferCorrelatorCheckMaterializer[BodyBytesCheckType, Int](byteBuf => byteBuf.readableBytes.success)

  /**
   * Decodes the buffer as UTF-8, then parses it with safeParse. JmesPath and JsonPath share this
   * preparer, so both read the same parsed JsonNode.
   */
  private def jsonPreparer(jsonParsers: JsonParsers): Preparer[ByteBuf, JsonNode] = byteBuf => jsonParsers.safeParse(decodeUtf8(byteBuf))
  def jmesPath(jsonParsers: JsonParsers): CheckMaterializer[JmesPathCheckType, Check[ByteBuf], ByteBuf, JsonNode] =
    new BufferCorrelatorCheckMaterializer[JmesPathCheckType, JsonNode](jsonPreparer(jsonParsers))
  def jsonPath(jsonParsers: JsonParsers): CheckMaterializer[JsonPathCheckType, Check[ByteBuf], ByteBuf, JsonNode] =
    new BufferCorrelatorCheckMaterializer[JsonPathCheckType, JsonNode](jsonPreparer(jsonParsers))

  /**
   * Copies the buffer into an array, then decodes the whole array as UTF-8. Regex, BodyString and
   * Substring all share this preparer.
   */
  private val StringPreparer: Preparer[ByteBuf, String] = byteBuf => {
    val bytes: Array[Byte] = byteBuf2Bytes(byteBuf)
    new String(bytes, 0, bytes.length, UTF_8).success
  }

  val Regex: CheckMaterializer[RegexCheckType, Check[ByteBuf], ByteBuf, String] =
    new BufferCorrelatorCheckMaterializer[RegexCheckType, String](StringPreparer)
  val BodyString: CheckMaterializer[BodyStringCheckType, Check[ByteBuf], ByteBuf, String] =
    new BufferCorrelatorCheckMaterializer[BodyStringCheckType, String](StringPreparer)
  val Substring: CheckMaterializer[SubstringCheckType, Check[ByteBuf], ByteBuf, String] =
    new BufferCorrelatorCheckMaterializer[SubstringCheckType, String](StringPreparer)

  /**
   * Returns a function rather than a stream, so each call opens a new stream. Each stream reads a
   * duplicate buffer with its own reader index, so reading it leaves the original buffer's
   * position where it was.
   */
  private val StreamPreparer: Preparer[ByteBuf, () => InputStream] = byteBuf => (() => new ByteBufInputStream(byteBuf.duplicate())).success

  val BodyStream: CheckMaterializer[BodyStreamCheckType, Check[ByteBuf], ByteBuf, () => InputStream] =
    new BufferCorrelatorCheckMaterializer[BodyStreamCheckType, () => InputStream](StreamPreparer)
}
