/*
 * Models a test as a function from a context to an effect yielding an Event; Ctx.mk gives that
 * context a logger appending lines to a fresh Ref that the caller reads back.
 */
package weaver
package testkit
package api

import fs2.Stream
import cats.effect.Sync
import cats.effect.concurrent.Ref

case class Event(name: String, passed: Boolean, log: List[String] = Nil)

trait IOTest[F[_], L] {
  def compile(l: L): F[Event]
}

case class Ctx[F[_], G](g: G, log: String => F[Unit])

object Ctx {
  def mk[F[_]: Sync, G](g: G): F[(Ref[F, List[String]], Ctx[F, G])] =
    Ref.of[F, List[String]](Nil).map(ref => (ref, Ctx[F, G](g, s => ref.update(_ :+ s))))

  def mkStream[F[_]: Sync, G](g: G): Stream[F, (Ref[F, List[String]], Ctx[Stream[F, *], G])] =
    // The stream context's logger is a one-element stream running the same Ref update.
    Stream.eval(mk[F, G](g)).map { case (ref, ctx) => (ref, Ctx[Stream[F, *], G](g, s => Stream.eval(ctx.log(s)))) }
}
