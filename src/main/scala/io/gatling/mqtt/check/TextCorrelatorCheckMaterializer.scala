/*
 * Builds check materializers that run Gatling's standard body checks against a message held as a
 * String. Each materializer pairs a check type with a preparer that turns the string into what
 * that type's extractors read: UTF-8 bytes, a byte count, the string unchanged, or a parsed JSON
 * node. A materializer is stateless, so the same instances serve every check built from them.
 */
package io.gatling.mqtt.check

import java.nio.charset.StandardCharsets.UTF_8

import com.fasterxml.jackson.databind.JsonNode

import io.gatling.commons.validation._
import io.gatling.core.check._
import io.gatling.core.check.bytes.BodyBytesCheckType
import io.gatling.core.check.jsonpath._
import io.gatling.core.check.jmespath._
import io.gatling.core.check.regex.RegexCheckType
import io.gatling.core.check.string.BodyStringCheckType
import io.gatling.core.check.substring.SubstringCheckType
import io.gatling.core.json.JsonParsers

object TextCorrelatorCheckMaterializer {

  val BodyBytes: CheckMaterializer[BodyBytesCheckType, Check[String], String, Array[Byte]] =
    new TextCorrelatorCheckMaterializer[BodyBytesCheckType, Array[Byte]](stringBytes => stringBytes.getBytes(UTF_8).success)

  val BodyLength: CheckMaterializer[BodyBytesCheckType, Check[String], String, Int] =
    // Counts encoded UTF-8 bytes, not characters, so the string "é" gives a length of 2.
    new TextCorrelatorCheckMaterializer[BodyBytesCheckType, Int](stringBytes => stringBytes.getBytes(UTF_8).length.success)

  val Regex: CheckMaterializer[RegexCheckType, Check[String], String, String] =
    new TextCorrelatorCheckMaterializer[RegexCheckType, String](identityPreparer)

  val BodyString: CheckMaterializer[BodyStringCheckType, Check[String], String, String] =
    new TextCorrelatorCheckMaterializer[BodyStringCheckType, String](identityPreparer)

  val Substring: CheckMaterializer[SubstringCheckType, Check[String], String, String] =
    new TextCorrelatorCheckMaterializer[SubstringCheckType, String](identityPreparer)

  def jmesPath(jsonParsers: JsonParsers): CheckMaterializer[JmesPathCheckType, Check[String], String, JsonNode] =
    // Preparers return a Validation, so malformed JSON becomes a failed check through safeParse
    // instead of an exception.
    new TextCorrelatorCheckMaterializer[JmesPathCheckType, JsonNode](jsonParsers.safeParse)

  def jsonPath(jsonParsers: JsonParsers): CheckMaterializer[JsonPathCheckType, Check[String], String, JsonNode] =
    new TextCorrelatorCheckMaterializer[JsonPathCheckType, JsonNode](jsonParsers.safeParse)
}

/**
 * Passing identity as the specializer leaves the wrapped check as a plain Check[String], with no
 * protocol-specific wrapping.
 */
final class TextCorrelatorCheckMaterializer[T, P](override val preparer: Preparer[String, P])
  extends CheckMaterializer[T, Check[String], String, P](identity)
