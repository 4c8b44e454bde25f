/*
 * Builds a function that gives each virtual user, by id, a KeyManagerFactory loaded from the given
 * key store path and optional password.
 */
package io.gatling.mqtt.protocol

import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.util.PerUserKeyManagerFactory

import javax.net.ssl.KeyManagerFactory

object PerUserKeyManagerFactoryAdapter {
  def fromKeyStore(keyStorePath: String, keyStorePassword: Option[String], configuration: GatlingConfiguration): Long => KeyManagerFactory =
    PerUserKeyManagerFactory.fromKeyStore(keyStorePath, keyStorePassword)
}
