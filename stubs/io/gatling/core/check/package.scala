// Stand-in for the host load-test engine's check package object.
package io.gatling.core

import io.gatling.commons.validation._

package object check {
  type Preparer[R, P] = R => Validation[P]

  def identityPreparer[T]: Preparer[T, T] = _.success
}
