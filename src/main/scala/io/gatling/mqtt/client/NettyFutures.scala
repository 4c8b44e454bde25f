/*
 * Adds a Scala-style onComplete to Netty futures. The listener passes Success with getNow when the
 * future succeeded, otherwise Failure with its cause.
 */
package io.gatling.mqtt.client

import scala.util.{ Failure, Success, Try }

import io.netty.util.concurrent.{ Future => NettyFuture, GenericFutureListener }

object NettyFutures {

  implicit class PimpedNettyFuture[T](val future: NettyFuture[T]) extends AnyVal {

    def onComplete(f: Try[T] => Unit): Unit =
      future.addListener(new GenericFutureListener[NettyFuture[T]] {
        override def operationComplete(future: NettyFuture[T]): Unit =
          if (future.isSuccess) {
            f(Success(future.getNow))
          } else {
            f(Failure(future.cause()))
          }
      })
  }
}
