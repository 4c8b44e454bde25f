// Stand-in for the host load-test engine's request bodies.
package io.gatling.core.body

import io.gatling.core.session.Expression

sealed trait Body

final case class StringBody(string: Expression[String]) extends Body

final case class ByteArrayBody(bytes: Expression[Array[Byte]]) extends Body
