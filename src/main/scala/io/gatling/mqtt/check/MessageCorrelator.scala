/*
 * Extracts a correlation id from a message, running textCheck on String payloads and bufferCheck
 * on ByteBuf payloads. A check failure passes through unchanged, an extracted value becomes its
 * toString, and an empty extraction gives one shared failure.
 */
package io.gatling.mqtt.check

import io.gatling.commons.validation._
import io.gatling.core.check.Check
import io.gatling.core.check.Check.PreparedCache
import io.gatling.core.session.Session
import io.netty.buffer.ByteBuf

object MessageCorrelator {
  /**
   * Built once and returned whenever a check succeeds but extracts nothing.
   */
  private val NoCorrelationIdFailure = "MessageCorrelator didn't extract correlationId".failure
}

final case class MessageCorrelator(textCheck: Check[String], bufferCheck: Check[ByteBuf]) {

  def resolveCorrelatorId(buffer: ByteBuf, session: Session, preparedCache: PreparedCache): Validation[String] =
    bufferCheck.check(buffer, session, preparedCache).flatMap { result =>
      result.extractedValue match {
        case Some(v) => v.toString.success
        case None    => MessageCorrelator.NoCorrelationIdFailure
      }
    }

  def resolveCorrelatorId(text: String, session: Session, preparedCache: PreparedCache): Validation[String] =
    textCheck.check(text, session, preparedCache).flatMap { result =>
      result.extractedValue match {
        case Some(v) => v.toString.success
        case None    => MessageCorrelator.NoCorrelationIdFailure
      }
    }
}
