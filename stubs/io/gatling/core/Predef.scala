// Stand-in for the host load-test engine's DSL: expressions written as strings, and the check
// builders a user writes.
package io.gatling.core

import java.io.InputStream
import java.util.regex.Pattern

import io.gatling.core.check.CheckBuilder
import io.gatling.core.check.bytes.BodyBytesCheckType
import io.gatling.core.check.jmespath.JmesPathCheckType
import io.gatling.core.check.jsonpath.JsonPathCheckType
import io.gatling.core.check.regex.RegexCheckType
import io.gatling.core.check.stream.BodyStreamCheckType
import io.gatling.core.check.string.BodyStringCheckType
import io.gatling.core.check.substring.SubstringCheckType
import io.gatling.core.session.{ Expression, ExpressionLanguage }

import com.fasterxml.jackson.databind.JsonNode
import com.jayway.jsonpath.{ Configuration, JsonPath, Option => JsonPathOption }
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider
import io.burt.jmespath.jackson.JacksonRuntime

object Predef {

  implicit def stringToExpression(string: String): Expression[String] = ExpressionLanguage.compile(string)

  private val jsonPathConfiguration = Configuration.builder
    .jsonProvider(new JacksonJsonNodeJsonProvider)
    .mappingProvider(new JacksonMappingProvider)
    .options(JsonPathOption.SUPPRESS_EXCEPTIONS)
    .build
  private val jmesPathRuntime = new JacksonRuntime

  /**
   * A number comes back here as its Number, a boolean as a Boolean, and an object or array as its
   * JSON text, whereas Gatling's jsonPath and jmesPath extract a String by default.
   */
  private def jsonValue(value: Any): Option[Any] = value match {
    case null                                      => None
    case node: JsonNode if node.isMissingNode || node.isNull => None
    case node: JsonNode if node.isTextual          => Some(node.asText)
    case node: JsonNode if node.isNumber           => Some(node.numberValue)
    case node: JsonNode if node.isBoolean          => Some(node.asBoolean)
    case node: JsonNode                            => Some(node.toString)
    case other                                     => Some(other)
  }

  def bodyBytes: CheckBuilder[BodyBytesCheckType, Array[Byte]] = CheckBuilder("bodyBytes", Some(_))
  def bodyLength: CheckBuilder[BodyBytesCheckType, Int] = CheckBuilder("bodyLength", Some(_))
  def bodyString: CheckBuilder[BodyStringCheckType, String] = CheckBuilder("bodyString", Some(_))
  def bodyStream: CheckBuilder[BodyStreamCheckType, () => InputStream] = CheckBuilder("bodyStream", stream => Some(stream()))

  /** Extracts the first group of the first match, or the whole match when the pattern has no group. */
  def regex(pattern: String): CheckBuilder[RegexCheckType, String] = {
    val compiled = Pattern.compile(pattern)
    CheckBuilder(s"regex($pattern)", string => {
      val matcher = compiled.matcher(string)
      if (matcher.find) Some(if (matcher.groupCount > 0) matcher.group(1) else matcher.group) else None
    })
  }

  /** Extracts the offset of the first occurrence. */
  def substring(text: String): CheckBuilder[SubstringCheckType, String] =
    CheckBuilder(s"substring($text)", string => Some(string.indexOf(text)).filter(_ >= 0))

  def jsonPath(path: String): CheckBuilder[JsonPathCheckType, JsonNode] = {
    val compiled = JsonPath.compile(path)
    // An indefinite path such as $..id reads as one array, so its whole JSON text is extracted,
    // where Gatling's find takes the first match.
    CheckBuilder(s"jsonPath($path)", node => jsonValue(JsonPath.using(jsonPathConfiguration).parse(node: Any).read[Any](compiled)))
  }

  def jmesPath(path: String): CheckBuilder[JmesPathCheckType, JsonNode] = {
    val compiled = jmesPathRuntime.compile(path)
    CheckBuilder(s"jmesPath($path)", node => jsonValue(compiled.search(node)))
  }
}
