// Stand-in for the host load-test engine's core components handed to every action.
package io.gatling.core

import io.gatling.commons.util.Clock
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.stats.StatsEngine

final case class CoreComponents(statsEngine: StatsEngine, clock: Clock, configuration: GatlingConfiguration)
