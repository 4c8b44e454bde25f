package io.gatling.mqtt.action

import io.gatling.commons.validation.Validation
import io.gatling.core.CoreComponents
import io.gatling.core.action.ExitableAction
import io.gatling.core.session.Session
import io.gatling.core.util.NameGen
import io.gatling.mqtt.protocol.MqttComponents

abstract class MqttAction(
    mqttComponents: MqttComponents,
    coreComponents: CoreComponents
) extends ExitableAction with NameGen {

  override val statsEngine = coreComponents.statsEngine
  import mqttComponents._

  /**
   * A fresh prepared cache is made on every call, so no check state is shared between resolutions.
   * With no correlator configured, resolution succeeds with None.
   */
  def resolveCorrelationId(payload: MqttPayload, session: Session): Validation[Option[String]] =
    mqttProtocol.correlator match {
      case Some(correlator) =>
        val preparedCache = io.gatling.core.check.Check.newPreparedCache
        payload.correlationId(correlator, session, preparedCache).map(Some(_))

      case _ =>
        Validation.NoneSuccess
    }
}
