// Stand-in for the host load-test engine's stats engine, with one implementation that records
// every result in memory.
package io.gatling.core.stats

import java.net.InetSocketAddress

import scala.collection.mutable

import io.gatling.commons.stats.{ KO, OK, Status }
import io.netty.channel.ChannelHandler

trait StatsEngine {
  def logTcpConnectAttempt(remoteAddress: InetSocketAddress): Unit
  def statsChannelHandler(remoteAddress: String): ChannelHandler
  def logTcpConnect(remoteAddress: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit
  def logTlsHandshake(remoteAddress: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit
  def logResponse(
      scenario: String,
      groups: List[String],
      requestName: String,
      startTimestamp: Long,
      endTimestamp: Long,
      status: Status,
      responseCode: Option[String],
      message: Option[String]
  ): Unit
}

final case class RequestStats(ok: Int = 0, ko: Int = 0, koMessages: List[String] = Nil) {
  def add(status: Status, message: Option[String]): RequestStats = status match {
    case OK => copy(ok = ok + 1)
    case KO => copy(ko = ko + 1, koMessages = koMessages :+ message.getOrElse(""))
  }
}

/** Counts OK and KO per request name, and per TCP connect and TLS handshake. */
final class RecordingStatsEngine extends StatsEngine {
  private val requestResults = mutable.LinkedHashMap.empty[String, RequestStats]
  private val connectionResults = mutable.LinkedHashMap.empty[String, RequestStats]

  private def record(results: mutable.Map[String, RequestStats], name: String, status: Status, message: Option[String]): Unit =
    results.synchronized(results.update(name, results.getOrElse(name, RequestStats()).add(status, message)))

  private def connectionStatus(error: Option[String]) = if (error.isEmpty) OK else KO

  def requests: Map[String, RequestStats] = requestResults.synchronized(requestResults.toMap)
  def connections: Map[String, RequestStats] = connectionResults.synchronized(connectionResults.toMap)

  override def logTcpConnectAttempt(remoteAddress: InetSocketAddress): Unit = ()
  /** No byte counting: the client falls back to a pass-through handler. */
  override def statsChannelHandler(remoteAddress: String): ChannelHandler = null
  override def logTcpConnect(remoteAddress: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit =
    record(connectionResults, "TCP connect", connectionStatus(error), error)
  override def logTlsHandshake(remoteAddress: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit =
    record(connectionResults, "TLS handshake", connectionStatus(error), error)
  /**
   * Scenario, groups, timestamps and response code are dropped, and results are counted by request
   * name alone, where Gatling's stats engine records each response with its times and groups.
   */
  override def logResponse(
      scenario: String,
      groups: List[String],
      requestName: String,
      startTimestamp: Long,
      endTimestamp: Long,
      status: Status,
      responseCode: Option[String],
      message: Option[String]
  ): Unit = record(requestResults, requestName, status, message)

  def summary: String =
    (requests ++ connections).map { case (name, RequestStats(ok, ko, messages)) =>
      s"$name: OK=$ok KO=$ko" + messages.distinct.map("\n  KO: " + _).mkString
    }.mkString("\n")
}
