// Stand-in for the host load-test engine's utilities that this module calls.
package io.gatling.core.util

import java.security.KeyStore
import java.util.concurrent.atomic.AtomicLong

import scala.collection.mutable
import scala.jdk.CollectionConverters._

import io.gatling.core.config.SslConfiguration

import javax.net.ssl.KeyManagerFactory

object NameGen {
  private val counter = new AtomicLong
}

trait NameGen {
  def genName(base: String): String = s"$base-${NameGen.counter.incrementAndGet()}"
}

/** A queue that keeps only its newest `limit` elements. */
final class BoundedMutableDequeue[T](limit: Int) {
  private val queue = mutable.Queue.empty[T]

  def +=(element: T): this.type = {
    queue.enqueue(element)
    while (queue.size > limit) queue.dequeue()
    this
  }

  /** Takes every element, oldest first, and empties the queue. */
  def removeAll(): List[T] = queue.dequeueAll(_ => true).toList

  def clear(): Unit = queue.clear()
}

object PerUserKeyManagerFactory {
  /** Each user gets the key entry of one alias of the key store, in turn by user id. */
  def fromKeyStore(keyStorePath: String, keyStorePassword: Option[String]): Long => KeyManagerFactory = {
    val keyStore = SslConfiguration.loadKeyStore(keyStorePath, keyStorePassword)
    val password = keyStorePassword.map(_.toCharArray).orNull
    val aliases = keyStore.aliases.asScala.filter(keyStore.isKeyEntry).toVector.sorted
    require(aliases.nonEmpty, s"No key entry in $keyStorePath")
    userId => {
      val alias = aliases((userId % aliases.size).toInt)
      val userKeyStore = KeyStore.getInstance(keyStore.getType)
      userKeyStore.load(null, null)
      userKeyStore.setKeyEntry(alias, keyStore.getKey(alias, password), password, keyStore.getCertificateChain(alias))
      val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      factory.init(userKeyStore, password)
      factory
    }
  }
}
