package io.gatling.mqtt.action

import java.util.{ ArrayDeque, Deque => JDeque, HashMap => JHashMap, Map => JMap }
import java.util.concurrent.TimeUnit.MILLISECONDS

import scala.annotation.tailrec
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._

import io.gatling.commons.stats.{ KO, OK }
import io.gatling.commons.util.Clock
import io.gatling.commons.validation.{ Failure, Success }
import io.gatling.core.action.Action
import io.gatling.core.check.Check
import io.gatling.core.session.Session
import io.gatling.core.stats.StatsEngine
import io.gatling.core.util.BoundedMutableDequeue
import io.gatling.mqtt.check.{MessageCorrelator, MqttCheck, MqttExpectation}
import io.gatling.mqtt.client.MqttTopicListener
import io.gatling.mqtt.enterprise.MqttStatsEngineAdapterFactory

import com.typesafe.scalalogging.StrictLogging
import io.netty.buffer.ByteBuf
import io.netty.channel.EventLoop
import io.netty.handler.codec.mqtt.MqttPublishMessage
import io.netty.util.concurrent.ScheduledFuture

object MqttTopicListenerImpl {

  /**
   * One outstanding wait for a PUBLISH on a topic, holding what is needed to log it and resume the
   * virtual user.
   */
  private final case class WaitForMessage(
      topic: String,
      maybeCorrelationId: Option[String],
      requestName: String,
      sentTimestamp: Long,
      session: Session,
      next: Action,
      expectation: MqttExpectation
  )

  /**
   * A single virtual user held until every waiter on this connection has completed or the timeout
   * fires.
   */
  private final case class WaitForAllReceived(
      session: Session,
      next: Action,
      timeout: FiniteDuration,
      timeoutTimer: ScheduledFuture[_]
  )

  /**
   * Waiters keyed by topic, then by correlation id.
   */
  private final class PendingsWithCorrelationIdByTopic {

    // Maps are created lazily

    private var buffer: JMap[String, JMap[String, WaitForMessage]] = _

    def get(topic: String, correlationId: String): Option[WaitForMessage] =
      if (buffer == null) {
        None
      } else {
        val pendingsWithCorrelationId = buffer.get(topic)
        if (pendingsWithCorrelationId == null) {
          None
        } else {
          // A matched waiter is taken out, so it completes once and no longer counts as pending.
          Option(pendingsWithCorrelationId.remove(correlationId))
        }
      }

    def add(topic: String, correlationId: String, waitForMessage: WaitForMessage): Unit = {
      if (buffer == null) {
        buffer = new JHashMap
      }
      val pendingsWithCorrelationId = buffer.computeIfAbsent(topic, _ => new JHashMap[String, WaitForMessage])
      // A second wait with the same topic and correlation id replaces the first, which is then
      // neither completed nor timed out.
      pendingsWithCorrelationId.put(correlationId, waitForMessage)
    }

    def isEmpty: Boolean =
      // Per-topic maps are never pruned, so emptiness means every inner map is empty, not that the
      // outer map is.
      buffer == null || buffer.values.asScala.forall(_.isEmpty)

    def size: Int =
      if (buffer == null) {
        0
      } else {
        buffer.values.asScala.map(_.size).sum
      }

    def failExpired(f: WaitForMessage => Boolean): Unit =
      if (buffer != null) {
        buffer.values.forEach { pendingsWithCorrelationId =>
          val it = pendingsWithCorrelationId.entrySet.iterator
          while (it.hasNext) {
            val e = it.next
            if (f(e.getValue)) {
              // Removing through the iterator avoids a ConcurrentModificationException while
              // walking the map.
              it.remove()
            }
          }
        }
      }
  }

  /**
   * Waiters without correlation id, kept per topic in arrival order.
   */
  private final class PendingsWithoutCorrelationIdByTopic {

    // Maps are created lazily

    private var buffer: JMap[String, JDeque[WaitForMessage]] = _

    def get(topic: String): Option[WaitForMessage] =
      if (buffer == null) {
        None
      } else {
        val pendingWithoutCorrelationId = buffer.get(topic)
        if (pendingWithoutCorrelationId != null && !pendingWithoutCorrelationId.isEmpty) {
          // Waiters are appended at the tail and taken from the head, so the oldest waiter on a
          // topic gets the next message.
          Option(pendingWithoutCorrelationId.remove())
        } else {
          None
        }
      }

    def add(topic: String, waitForMessage: WaitForMessage): Unit = {
      if (buffer == null) {
        buffer = new JHashMap
      }
      val pendingsWithoutCorrelationId = buffer.computeIfAbsent(topic, _ => new ArrayDeque[WaitForMessage])
      pendingsWithoutCorrelationId.add(waitForMessage)
    }

    def isEmpty: Boolean =
      buffer == null || buffer.values.asScala.forall(_.isEmpty)

    def size: Int =
      if (buffer == null) {
        0
      } else {
        buffer.values.asScala.map(_.size).sum
      }

    def failExpired(f: WaitForMessage => Boolean): Unit =
      if (buffer != null) {
        buffer.values.forEach { pendingsWithoutCorrelationId =>
          val it = pendingsWithoutCorrelationId.iterator
          while (it.hasNext) {
            val e = it.next
            if (f(e)) {
              it.remove()
            }
          }
        }
      }
  }

  private final class UnmatchedByTopic(limit: Int) {

    // Maps are created lazily

    private var buffer: JMap[String, BoundedMutableDequeue[MqttInboundMessage]] = _

    def get(topic: String): List[MqttInboundMessage] =
      if (buffer == null) {
        Nil
      } else {
        Option(buffer.get(topic)) match {
          case Some(queue) => queue.removeAll()
          case _           => Nil
        }
      }

    def add(timestamp: Long, message: MqttPublishMessage): Unit =
      // A limit of zero or less disables buffering, and unmatched messages are dropped.
      if (limit > 0) {
        if (buffer == null) {
          buffer = new JHashMap
        }
        // One bounded queue per topic, created on the first unmatched message for it.
        buffer.computeIfAbsent(message.variableHeader.topicName, _ => new BoundedMutableDequeue(limit)) += MqttInboundMessage.of(timestamp, message)
      }

    def clear(topic: String): Unit =
      if (buffer != null) {
        Option(buffer.get(topic)).foreach(_.clear())
      }
  }
}

final class MqttTopicListenerImpl(
    connectionId: Long,
    maybeCorrelator: Option[MessageCorrelator],
    timeoutCheckInterval: FiniteDuration,
    unmatchedInboundMessageBufferSize: Int,
    statsEngine: StatsEngine,
    eventLoop: EventLoop,
    clock: Clock
) extends MqttTopicListener
    with StrictLogging {

  import MqttTopicListenerImpl._

  private val statsEngineAdapter = MqttStatsEngineAdapterFactory(statsEngine)

  /**
   * The sweep runs on eventLoop, and the buffers below are plain HashMaps and ArrayDeques with no
   * locking.
   */
  private val failExpiredPendingTimer = eventLoop.scheduleAtFixedRate(
    () => failExpiredPending(),
    timeoutCheckInterval.toMillis,
    timeoutCheckInterval.toMillis,
    MILLISECONDS
  )

  private val pendingsWithCorrelationIdByTopic = new PendingsWithCorrelationIdByTopic
  private val pendingsWithoutCorrelationIdByTopic = new PendingsWithoutCorrelationIdByTopic
  private val unmatchedInboundMessageBufferByTopic = new UnmatchedByTopic(unmatchedInboundMessageBufferSize)

  private var lastKnownSession: Session = _
  private var maybeWaitForAllReceived = Option.empty[WaitForAllReceived]

  private def logAndExecuteNext(
      session: Session,
      requestName: String,
      sentTimestamp: Long,
      receivedTimestamp: Long,
      errorMessage: Option[String],
      next: Action,
      expectation: MqttExpectation
  ): Unit = {

    log(session, requestName, sentTimestamp, receivedTimestamp, errorMessage)

    // For a non-blocking expectation the result is only recorded; the virtual user was already let
    // through when the wait was registered.
    if (expectation.blocking) {
      next ! session
    }
  }

  private def log(
      session: Session,
      requestName: String,
      sentTimestamp: Long,
      receivedTimestamp: Long,
      errorMessage: Option[String]
  ): Unit =
    statsEngineAdapter.logResponseOnly(
      session.scenario,
      session.groups,
      requestName,
      sentTimestamp,
      receivedTimestamp,
      if (errorMessage.isEmpty) OK else KO,
      None,
      errorMessage
    )

  def check(
      payload: ByteBuf,
      session: Session,
      checks: List[MqttCheck],
      preparedCache: Check.PreparedCache
  ): (Session, Option[Failure]) = {

    @tailrec
    def checkRec(currentSession: Session, checks: List[Check[ByteBuf]], failure: Option[Failure]): (Session, Option[Failure]) =
      checks match {
        case Nil => (currentSession, failure)
        case check :: tail =>
          // make sure check doesn't mess with payload
          check.check(payload.duplicate, currentSession, preparedCache) match {
            case Success(checkResult) =>
              val newSession = checkResult.update(currentSession)
              checkRec(newSession, tail, failure)

            // Only the first failure is kept, but the remaining checks still run, so session
            // updates from later successful checks still apply.
            case f @ Failure(_) => checkRec(currentSession, tail, if (failure.isDefined) failure else Some(f))
          }
      }

    checkRec(session, checks, None)
  }

  private def matchWithCorrelation(
      correlator: MessageCorrelator,
      topic: String,
      payload: ByteBuf,
      receivedTimestamp: Long,
      preparedCache: Check.PreparedCache
  ): Boolean =
    // The correlation id is resolved against the session of the latest wait call, not the session
    // stored with the waiter.
    correlator.resolveCorrelatorId(payload.duplicate, lastKnownSession, preparedCache) match {
      case Failure(message) =>
        logger.error(s"Couldn't compute correlationId for received message $message")
        // A correlation id that can't be resolved still counts as handled: the message is neither
        // tried against waiters without correlation id nor buffered.
        true

      case Success(correlationId) =>
        pendingsWithCorrelationIdByTopic.get(topic, correlationId) match {
          case Some(WaitForMessage(_, _, requestName, sentTimestamp, _, next, expectation)) =>
            // Without checks the session is passed through unchanged.
            if (expectation.checks.isEmpty) {
              logger.debug(s"Received matching response correlationId=$correlationId, no check defined")
              logAndExecuteNext(lastKnownSession, requestName, sentTimestamp, receivedTimestamp, None, next, expectation)

            } else {
              // Checks also update the latest session, so a later wait call's session replaces
              // whatever a waiter captured.
              val (updatedSession, maybeFailure) = check(payload, lastKnownSession, expectation.checks, preparedCache)
              maybeFailure match {
                case Some(failure) =>
                  logger.debug(s"Received matching response correlationId=$correlationId, check failed: ${failure.message}")
                  logAndExecuteNext(updatedSession, requestName, sentTimestamp, receivedTimestamp, Some(failure.message), next, expectation)

                case _ =>
                  logger.debug(s"Received matching response correlationId=$correlationId, check was successful")
                  logAndExecuteNext(updatedSession, requestName, sentTimestamp, receivedTimestamp, None, next, expectation)
              }
            }
            areAllReceived()
            true

          case _ =>
            logger.debug(s"No matching correlationId $correlationId, will try pendingWithoutCorrelationId")
            false
        }
    }

  private def matchWithoutCorrelationId(topic: String, payload: ByteBuf, receivedTimestamp: Long, preparedCache: Check.PreparedCache): Boolean = pendingsWithoutCorrelationIdByTopic.get(
    topic
  ) match {

    case Some(WaitForMessage(_, _, requestName, sentTimestamp, _, next, expectation)) =>
      if (expectation.checks.isEmpty) {
        logger.debug(s"Received matching response without correlationId, no check defined")
        logAndExecuteNext(lastKnownSession, requestName, sentTimestamp, receivedTimestamp, None, next, expectation)

      } else {
        val (updatedSession, maybeFailure) = check(payload, lastKnownSession, expectation.checks, preparedCache)
        maybeFailure match {
          case Some(failure) =>
            logger.debug(s"Received matching response without correlationId, check failed: ${failure.message}")
            logAndExecuteNext(updatedSession, requestName, sentTimestamp, receivedTimestamp, Some(failure.message), next, expectation)

          case _ =>
            logger.debug(s"Received matching response without correlationId, check was successful")
            logAndExecuteNext(updatedSession, requestName, sentTimestamp, receivedTimestamp, None, next, expectation)
        }
      }
      areAllReceived()
      true

    case _ =>
      false
  }

  private def failExpiredPending(): Unit = {
    val now = clock.nowMillis

    def expired(message: WaitForMessage) = {
      // Strict comparison: with a 1000 ms timeout and sentTimestamp 5000, a sweep at 6000 keeps
      // the waiter and one at 6001 fails it. Sweeps only run every timeoutCheckInterval, so
      // failure can be reported up to one interval late.
      if (message.expectation.timeout.toMillis < now - message.sentTimestamp) {
        logger.debug(s"$connectionId: Wait for PUBLISH timed out on ${message.topic}")
        logAndExecuteNext(
          message.session,
          message.requestName,
          message.sentTimestamp,
          now,
          Some("Wait for PUBLISH timed out"),
          message.next,
          message.expectation
        )
        // Returning true makes failExpired remove the waiter through its iterator, so it is logged
        // as KO exactly once.
        true
      } else {
        false
      }
    }

    pendingsWithCorrelationIdByTopic.failExpired(expired)
    pendingsWithoutCorrelationIdByTopic.failExpired(expired)

    // Expiring the last waiter can release a pending waitForAllReceived.
    areAllReceived()
  }

  override def onWaitForMessage(
      topic: String,
      maybeCorrelationId: Option[String],
      requestName: String,
      sentTimestamp: Long,
      session: Session,
      next: Action,
      expectation: MqttExpectation
  ): Unit = {

    // discard previously buffered unmatched messages for this topic
    unmatchedInboundMessageBufferByTopic.clear(topic)

    val waitForMessage = WaitForMessage(topic, maybeCorrelationId, requestName, sentTimestamp, session, next, expectation)

    // Later received messages are correlated and checked against this session.
    lastKnownSession = session

    maybeCorrelationId match {
      case Some(correlationId) => pendingsWithCorrelationIdByTopic.add(topic, correlationId, waitForMessage)
      case _                   => pendingsWithoutCorrelationIdByTopic.add(topic, waitForMessage)
    }

    if (maybeWaitForAllReceived.isDefined) {
      // Only logged; the waiter stays registered.
      logger.error("We're not supposed to be able to wait for message while we're already waiting for all messages")
    }
  }

  override def onMessageReceived(message: MqttPublishMessage): Unit = {

    val receivedTimestamp = clock.nowMillis

    val topic = message.variableHeader.topicName

    val payload = message.payload
    logger
      .debug(s"Listener receives: topic=$topic, payload ${payload.duplicate.toString(java.nio.charset.StandardCharsets.UTF_8)}")

    // One prepared cache per received message is shared by the correlator and every check on it.
    val preparedCache = Check.newPreparedCache

    maybeCorrelator match {
      case Some(correlator) =>
        // Correlation is tried first; the fallback runs only when no correlated waiter matched,
        // and buffering only when both missed.
        if (!matchWithCorrelation(correlator, topic, payload, receivedTimestamp, preparedCache) &&
            !matchWithoutCorrelationId(topic, payload, receivedTimestamp, preparedCache)) {
          logger.debug("Received message, correlator is set, but message didn't match, buffering or ignoring")
          unmatchedInboundMessageBufferByTopic.add(receivedTimestamp, message)
        }

      case _ =>
        if (!matchWithoutCorrelationId(topic, payload, receivedTimestamp, preparedCache)) {
          logger.debug("Received message, correlator is not set, but message didn't match, buffering or ignoring")
          unmatchedInboundMessageBufferByTopic.add(receivedTimestamp, message)
        }
    }
  }

  override def onWaitForAllReceived(session: Session, next: Action, timeout: FiniteDuration): Unit = {

    lastKnownSession = session

    maybeWaitForAllReceived match {

      case None =>
        logger.debug(
          s"$connectionId : waitForAllReceived: pendingsWithCorrelationId=${pendingsWithCorrelationIdByTopic.size} pendingsWithoutCorrelationId=${pendingsWithoutCorrelationIdByTopic.size}"
        )
        // This timer releases the caller even if messages are still pending.
        val timeoutTimer = eventLoop.schedule((() => onWaitForAllReceivedTimeout()): Runnable, timeout.toMillis, MILLISECONDS)
        maybeWaitForAllReceived = Some(WaitForAllReceived(session, next, timeout, timeoutTimer))
        // Releases at once when nothing is pending, cancelling the timer just scheduled.
        areAllReceived()

      case _ =>
        logger.error("We are already waiting for all messages")
        // A second caller is released at once; the first one keeps waiting.
        next ! session
    }
  }

  private def areAllReceived(): Unit =
    if (pendingsWithCorrelationIdByTopic.isEmpty && pendingsWithoutCorrelationIdByTopic.isEmpty) {
      flushWaitForAllReceived()
    }

  private def flushWaitForAllReceived(): Unit =
    maybeWaitForAllReceived.foreach { case WaitForAllReceived(session, next, _, timeoutTimer) =>
      // Not interrupting is harmless when this runs from the timeout callback itself.
      timeoutTimer.cancel(false)
      logger.debug(s"userId='${session.userId} connectionId='$connectionId, waitForMessages done.")
      // Cleared before the user goes on, so a later waitForAllReceived in its chain can register again.
      maybeWaitForAllReceived = None
      next ! session
    }

  private def onWaitForAllReceivedTimeout(): Unit = {
    logger.debug("Wait for messages timed out")
    // Pending waiters remain and still expire individually on later sweeps.
    flushWaitForAllReceived()
  }

  override def collectUnmatchedInboundMessages(topic: String): List[MqttInboundMessage] =
    unmatchedInboundMessageBufferByTopic.get(topic)

  override def stop(): Unit = {
    // Cancels both the periodic sweep and any waitForAllReceived timeout.
    failExpiredPendingTimer.cancel(false)
    maybeWaitForAllReceived.foreach(_.timeoutTimer.cancel(false))
  }
}
