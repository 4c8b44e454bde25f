package io.gatling.mqtt.client

import java.util.concurrent.TimeUnit

import com.typesafe.scalalogging.StrictLogging
import io.netty.channel.EventLoop
import io.netty.handler.codec.mqtt._
import io.netty.util.{ ReferenceCounted, ReferenceCountUtil }
import io.netty.util.concurrent.ScheduledFuture

/**
 * Informations that need to be kept in order to properly handle DUP message retransmission.
 *
 * @param packetSend         lambda to send packet
 * @param originalMessage    original message requiring handle of retransmission in case of a failure
 * @param initialTimeout     value of retransmission of the first duplicate message in milliseconds
 * @param backoffMultiplier  value to multiply previous timeout to get timeout of next retransmitted message
 */
final class RetransmissionOperator(originalMessage: MqttMessage,
                                   initialTimeout: Long,
                                   backoffMultiplier: Float,
                                   packetSend: MqttMessage => Unit) extends StrictLogging {

  require(packetSend != null, "packetSend mustn't be null")

  // Keeps the payload alive after the first send; stop gives back every remaining reference.
  ReferenceCountUtil.retain(originalMessage.payload)

  private var scheduledRetransmission: ScheduledFuture[_] = _

  /**
   * Same header as the original with the DUP flag set, built once and shared by all resends.
   */
  private lazy val retransmittedFixedHeader = new MqttFixedHeader(
    originalMessage.fixedHeader.messageType,
    true,
    originalMessage.fixedHeader.qosLevel,
    originalMessage.fixedHeader.isRetain,
    originalMessage.fixedHeader.remainingLength)

  private def scheduleNextRetransmission(eventLoop: EventLoop, timeout: Long): Unit =
    scheduledRetransmission = eventLoop.schedule(new Runnable {
      override def run(): Unit = {
        // Each resend takes its own reference on the shared payload.
        packetSend(MqttMessageFactory.newMessage(retransmittedFixedHeader, originalMessage.variableHeader, ReferenceCountUtil.retain(originalMessage.payload)))
        logger.debug(s"rePub ${retransmittedFixedHeader.messageType()} executed id ${originalMessage.variableHeader match {
          case header: MqttPublishVariableHeader   => header.packetId()
          case header: MqttMessageIdVariableHeader => header.messageId()
        }}")
        // Timeouts grow geometrically, e.g. 1000 ms with multiplier 1.5 gives 1500 ms, then 2250
        // ms. Only stop ends the chain.
        scheduleNextRetransmission(eventLoop, (timeout * backoffMultiplier).toLong)
      }
    }, timeout, TimeUnit.MILLISECONDS)

  private[client] def start(eventLoop: EventLoop): Unit = {
    require(eventLoop != null, "eventLoop musn't be null")
    scheduleNextRetransmission(eventLoop, initialTimeout)
  }

  private[client] def stop(): Unit = {
    originalMessage.payload match {
      // Releases every outstanding reference, including those taken for resends, not just the one
      // from construction.
      case p: ReferenceCounted if p.refCnt > 0 => p.release(p.refCnt)
      case _ =>
    }
    if (scheduledRetransmission != null) {
      // Each run reschedules after sending, so this field holds the most recently scheduled
      // retransmission.
      scheduledRetransmission.cancel(true)
    }
  }
}
