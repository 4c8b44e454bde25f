/*
 * Resolves a Gatling body against the session into a payload that yields the bytes to publish and
 * the correlation id for an awaited reply. Text and byte bodies are separate cases, so the
 * correlator sees text in its string form and bytes as a buffer.
 */
package io.gatling.mqtt.action

import java.nio.charset.StandardCharsets.UTF_8

import io.gatling.commons.validation.Validation
import io.gatling.core.body.{ Body, ByteArrayBody, StringBody }
import io.gatling.core.check.Check.PreparedCache
import io.gatling.core.session.Session
import io.gatling.mqtt.check.MessageCorrelator
import io.netty.buffer.{ ByteBuf, Unpooled }

/**
 * A resolved body to publish: text is correlated through the correlator's text form, bytes
 * through its buffer form.
 */
sealed trait MqttPayload {
  def byteBuf: ByteBuf

  def correlationId(correlator: MessageCorrelator, session: Session, preparedCache: PreparedCache): Validation[String]
}

object MqttPayload {

  private final case class Text(text: String) extends MqttPayload {
    /**
     * The text is encoded as UTF-8 and wrapped, and each call builds a new buffer.
     */
    override def byteBuf: ByteBuf = Unpooled.wrappedBuffer(text.getBytes(UTF_8))

    override def correlationId(correlator: MessageCorrelator, session: Session, preparedCache: PreparedCache): Validation[String] =
      correlator.resolveCorrelatorId(text, session, preparedCache)
  }

  private final case class Bytes(bytes: Array[Byte]) extends MqttPayload {
    override def byteBuf: ByteBuf = Unpooled.wrappedBuffer(bytes)

    override def correlationId(correlator: MessageCorrelator, session: Session, preparedCache: PreparedCache): Validation[String] =
      // This goes through byteBuf, so the correlator reads its own wrapper over the array and does
      // not move the reader index of the buffer that gets published.
      correlator.resolveCorrelatorId(byteBuf, session, preparedCache)
  }

  /**
   * A failing body expression, such as a missing session attribute, comes back as a Failure and no
   * payload is built.
   */
  def apply(body: Body, session: Session): Validation[MqttPayload] =
    body match {
      case StringBody(string)   => string(session).map(Text)
      case ByteArrayBody(bytes) => bytes(session).map(Bytes)
    }
}
