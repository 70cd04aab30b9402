/*
 * Turns a list of tests into one stream of result events run in IO. The effect-based spec forks
 * each test into its own fiber inside the global bracket and passes results through a bounded
 * queue. The stream-based spec builds each test as a stream and merges them with limited
 * concurrency. In both, each event's log is replaced by what the test wrote to its context's log
 * reference.
 */
package weaver
package testkit
package api

import fs2.Stream
import cats.effect.ConcurrentEffect
import cats.effect.Clock
import cats.arrow.FunctionK
import cats.effect.IO
import cats.Applicative

sealed trait IOSpec {
  def compile: Stream[IO, Event]
}

case class EffectSpec[F[_]: ConcurrentEffect: Clock, G, L](
  globalBracket: FunctionK[λ[γ => G => F[γ]], F],
  localBracket: FunctionK[λ[γ => L => F[γ]], λ[γ => Ctx[F, G] => F[γ]]],
  properties: List[IOTest[F, L]],
) extends IOSpec {

  def compile: Stream[IO, Event] = {
    // The queue holds up to 10000 events; the dequeue side runs concurrently with the tests, so
    // enqueueing can keep making progress.
    Stream.eval(fs2.concurrent.Queue.bounded[F, Event](10000)).flatMap { queue =>

      def run: F[Unit] = globalBracket { g =>
        properties.traverse { property =>

          // Each property gets a fresh context and log reference, and start forks it into its own
          // fiber. The later joins wait for every fiber before the global bracket releases.
          Ctx.mk[F, G](g).flatMap { case (logRef, ctx) =>
            localBracket(i => property.compile(i))(ctx).flatMap { event =>
              // The log is read after the event is produced, so it includes everything logged
              // during the test.
              logRef.get.flatMap { log =>
                queue.enqueue1(event.copy(log = log))
              }
            }
          }.start

        }.flatMap(_.traverse(_.join)) *> Applicative[F].unit
      }

      // One event is expected per property; the stream ends once all have arrived.
      queue.dequeue
        .take(properties.size.toLong)
        .concurrently(Stream.eval(run))
    }.translate(toIO[F])
  }

}

case class StreamSpec[F[_]: ConcurrentEffect: Clock, G, L](
  globalBracket: FunctionK[λ[γ => G => Stream[F, γ]], Stream[F, *]],
  localBracket: FunctionK[λ[γ => L => Stream[F, γ]], λ[γ => Ctx[Stream[F, *], G] => Stream[F, γ]]],
  properties: List[IOTest[Stream[F, *], L]],
) extends IOSpec {

  def compile: Stream[IO, Event] = {
    globalBracket { g =>
      Stream.emits(properties).map { property =>
        Ctx.mkStream[F, G](g).flatMap { case (logRef, ctx) =>
          localBracket(i => property.compile(i))(ctx).flatMap { event =>
            Stream.eval(logRef.get).map { log =>
              event.copy(log = log)
            }
          }
        }
      }.parJoin(100)

    }.translate(toIO[F])
  }

}
