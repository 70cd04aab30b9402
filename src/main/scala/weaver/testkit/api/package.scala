/*
 * Exposes all cats syntax and instances package-wide, plus a natural transformation from any
 * Effect into IO.
 */
package weaver.testkit

import cats.~>
import cats.effect.{Effect, IO}

package object api extends cats.syntax.AllSyntax with cats.instances.AllInstances with cats.effect.syntax.AllCatsEffectSyntax {
  def toIO[F[_]: Effect]: F ~> IO = Effect.toIOK[F]
}
