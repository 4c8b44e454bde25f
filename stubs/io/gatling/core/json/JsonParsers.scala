// Stand-in for the host load-test engine's JSON parsers, over Jackson.
package io.gatling.core.json

import scala.util.control.NonFatal

import io.gatling.commons.util.Throwables._
import io.gatling.commons.validation._

import com.fasterxml.jackson.databind.{ JsonNode, ObjectMapper }

final class JsonParsers {
  private val objectMapper = new ObjectMapper

  def safeParse(string: String): Validation[JsonNode] =
    try {
      objectMapper.readTree(string).success
    } catch {
      case NonFatal(e) => s"Could not parse response into a JSON: ${e.rootMessage}".failure
    }
}
