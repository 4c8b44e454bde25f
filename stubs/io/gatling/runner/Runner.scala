// Stand-in for the host load-test engine's runner: starts virtual users through one chain of
// actions built with a protocol's components, and records every result.
package io.gatling.runner

import java.util.concurrent.{ ConcurrentLinkedQueue, CountDownLatch, TimeUnit }

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import io.gatling.commons.util.DefaultClock
import io.gatling.core.CoreComponents
import io.gatling.core.action.Action
import io.gatling.core.action.builder.{ ActionBuilder, ScenarioContext }
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.protocol.{ Protocol, ProtocolComponents, ProtocolKey }
import io.gatling.core.session.Session
import io.gatling.core.stats.RecordingStatsEngine
import io.netty.channel.nio.NioEventLoopGroup

/** What a run left: the results per request name, and each user's session at its exit. */
final case class RunResult(stats: RecordingStatsEngine, sessions: List[Session], finished: Boolean)

object Runner {
  def run[P <: Protocol, C <: ProtocolComponents](
      key: ProtocolKey[P, C],
      protocol: P,
      scenario: String,
      users: Int,
      chain: List[ActionBuilder],
      configuration: GatlingConfiguration = GatlingConfiguration(),
      maxDuration: FiniteDuration = 1.minute
  ): RunResult = {
    val statsEngine = new RecordingStatsEngine
    val coreComponents = CoreComponents(statsEngine, new DefaultClock, configuration)
    val components = key.newComponents(coreComponents)(protocol)
    val eventLoopGroup = new NioEventLoopGroup
    val exited = new CountDownLatch(users)
    val sessions = new ConcurrentLinkedQueue[Session]

    val exit = new Action {
      override val name = "exit"
      override def execute(session: Session): Unit = {
        components.onExit(session)
        sessions.add(session)
        exited.countDown()
      }
    }
    val ctx = ScenarioContext(coreComponents, Map(key -> components))
    val start = chain.foldRight(exit: Action)(_.build(ctx, _))

    try {
      for (userId <- 1 to users) {
        val eventLoop = eventLoopGroup.next()
        // Every user starts at once, each on the next event loop in turn, with no injection
        // profile as in a Gatling simulation.
        eventLoop.execute(() => start ! components.onStart(Session(scenario, userId, eventLoop)))
      }
      val finished = exited.await(maxDuration.toMillis, TimeUnit.MILLISECONDS)
      RunResult(statsEngine, sessions.asScala.toList.sortBy(_.userId), finished)
    } finally {
      eventLoopGroup.shutdownGracefully(100, 5000, TimeUnit.MILLISECONDS).awaitUninterruptibly()
    }
  }
}
