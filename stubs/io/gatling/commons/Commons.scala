// Stand-in for the host load-test engine's commons API (validation, clock, throwables, stats status,
// credentials): only the members this module calls, written from its callers.
package io.gatling.commons {

  package validation {

    sealed abstract class Validation[+T] {
      def map[U](f: T => U): Validation[U]
      def flatMap[U](f: T => Validation[U]): Validation[U]
    }

    final case class Success[+T](value: T) extends Validation[T] {
      override def map[U](f: T => U): Validation[U] = Success(f(value))
      override def flatMap[U](f: T => Validation[U]): Validation[U] = f(value)
    }

    final case class Failure(message: String) extends Validation[Nothing] {
      override def map[U](f: Nothing => U): Validation[U] = this
      override def flatMap[U](f: Nothing => Validation[U]): Validation[U] = this
    }

    object Validation {
      val unit: Validation[Unit] = Success(())
      val NoneSuccess: Validation[None.type] = Success(None)
    }
  }

  package object validation {
    implicit final class SuccessWrapper[T](val value: T) extends AnyVal {
      def success: Validation[T] = Success(value)
    }

    implicit final class FailureWrapper(val message: String) extends AnyVal {
      def failure: Validation[Nothing] = Failure(message)
    }
  }

  package util {
    trait Clock {
      def nowMillis: Long
    }

    final class DefaultClock extends Clock {
      override def nowMillis: Long = System.currentTimeMillis
    }

    object Throwables {
      implicit final class PimpedException(val throwable: Throwable) extends AnyVal {
        /** The message of the innermost cause, or its class name when it has none. */
        def rootMessage: String = {
          var root = throwable
          while (root.getCause != null) root = root.getCause
          Option(root.getMessage).getOrElse(root.getClass.getName)
        }
      }
    }
  }

  package stats {
    sealed trait Status
    case object OK extends Status
    case object KO extends Status
  }

  package model {
    final case class Credentials(username: String, password: String)
  }
}
