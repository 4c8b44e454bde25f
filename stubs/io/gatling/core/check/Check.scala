// Stand-in for the host load-test engine's check API: checks that extract a value from a response,
// validate it and may save it into the session.
package io.gatling.core.check

import java.util.{ Arrays => JArrays }

import io.gatling.commons.validation._
import io.gatling.core.session.Session

trait Check[R] {
  def check(response: R, session: Session, preparedCache: Check.PreparedCache): Validation[CheckResult]
}

object Check {
  /** Prepared forms of one response, keyed by preparer, shared by every check run on it. */
  type PreparedCache = java.util.Map[Any, Any]

  def newPreparedCache: PreparedCache = new java.util.HashMap[Any, Any]
}

final case class CheckResult(extractedValue: Option[Any], saveAs: Option[String]) {
  def update(session: Session): Session =
    (saveAs, extractedValue) match {
      case (Some(key), Some(value)) => session.set(key, value)
      case _                        => session
    }
}

/** A check as a user writes it, of kind T, extracting from a prepared response P. */
final case class CheckBuilder[T, P](name: String, extract: P => Option[Any], expected: Option[Any] = None, saveKey: Option[String] = None) {
  def exists: CheckBuilder[T, P] = copy(expected = None)
  def is(value: Any): CheckBuilder[T, P] = copy(expected = Some(value))
  def saveAs(key: String): CheckBuilder[T, P] = copy(saveKey = Some(key))

  private def show(value: Any): String = value match {
    case bytes: Array[Byte] => JArrays.toString(bytes)
    case other              => String.valueOf(other)
  }

  private def same(expected: Any, actual: Any): Boolean = (expected, actual) match {
    case (e: Array[Byte], a: Array[Byte]) => JArrays.equals(e, a)
    case _                                => expected == actual
  }

  def validate(actual: Option[Any]): Validation[Option[Any]] =
    (expected, actual) match {
      case (None, Some(_))                        => actual.success
      case (None, None)                           => s"$name.exists, found nothing".failure
      case (Some(e), Some(a)) if same(e, a)       => actual.success
      case (Some(e), a)                           => s"$name.is(${show(e)}), but actually found ${a.map(show).getOrElse("nothing")}".failure
    }
}

/** Turns a CheckBuilder of kind T into a check C on responses R, prepared into P by its preparer. */
abstract class CheckMaterializer[T, C <: Check[R], R, P](specializer: Check[R] => C) {
  def preparer: Preparer[R, P]

  def materialize(builder: CheckBuilder[T, P]): C =
    specializer { (response: R, session: Session, preparedCache: Check.PreparedCache) =>
      val prepared = preparedCache.computeIfAbsent(preparer, _ => preparer(response)).asInstanceOf[Validation[P]]
      for {
        preparedResponse <- prepared
        extracted <- builder.validate(builder.extract(preparedResponse))
      } yield CheckResult(extracted, builder.saveKey)
    }
}
