// Stand-in for the host load-test engine's pool of string builders.
package io.gatling.shared.util

/** One builder per thread, emptied on each get. */
final class StringBuilderPool {
  private val pool = ThreadLocal.withInitial[java.lang.StringBuilder](() => new java.lang.StringBuilder)

  def get: java.lang.StringBuilder = {
    val sb = pool.get
    sb.setLength(0)
    sb
  }
}
