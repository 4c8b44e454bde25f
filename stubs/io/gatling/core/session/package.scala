// Stand-in for the host load-test engine's session package object.
package io.gatling.core

import io.gatling.commons.validation._

package object session {
  type Expression[T] = Session => Validation[T]

  def resolveOptionalExpression[T](expression: Option[Expression[T]], session: Session): Validation[Option[T]] =
    expression match {
      case Some(exp) => exp(session).map(Some(_))
      case _         => Validation.NoneSuccess
    }
}
