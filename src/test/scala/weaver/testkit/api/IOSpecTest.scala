/*
 * Checks that EffectSpec and StreamSpec run their properties inside one bracketed acquisition of a
 * shared flag, collect each property's log into its Event and close the flag afterwards; the
 * stream test also measures peak concurrency.
 */
package weaver.testkit.api

import cats.arrow.FunctionK
import cats.effect._
import cats.effect.concurrent.Ref
import fs2.Stream
import org.junit.Test
import org.junit.Assert.assertEquals
import scala.concurrent.ExecutionContext.global
import scala.concurrent.duration._

class IOSpecTest {
  implicit val cs: ContextShift[IO] = IO.contextShift(global)
  implicit val timer: Timer[IO] = IO.timer(global)
  type G = Ref[IO, Boolean]
  type S[A] = Stream[IO, A]
  val open = Ref.unsafe[IO, Boolean](false)

  // Each property logs whether the global resource is open; it must be released after the last.
  def check(spec: IOSpec, names: List[String]) = {
    // Each property logs its name followed by the flag value, so "a" seeing the flag open logs
    // "atrue"; both sides are sorted by name so run order doesn't matter.
    assertEquals(names.sorted.map(n => Event(n, true, List(n + true))), spec.compile.compile.toList.unsafeRunSync().sortBy(_.name))
    assertEquals(false, open.get.unsafeRunSync())
  }

  @Test def effectSpec(): Unit = {
    def prop(n: String): IOTest[IO, Ctx[IO, G]] = c => c.g.get.flatMap(o => c.log(n + o)).as(Event(n, true))
    check(EffectSpec[IO, G, Ctx[IO, G]](
      λ[FunctionK[λ[γ => G => IO[γ]], IO]](f => open.set(true).bracket(_ => f(open))(_ => open.set(false))),
      FunctionK.id[λ[γ => Ctx[IO, G] => IO[γ]]], List(prop("a"), prop("b"))), List("a", "b"))
  }

  @Test def streamSpecRunsAtMost100AtOnce(): Unit = {
    // Holds (currently running, peak running); the peak only ever grows.
    val running = Ref.unsafe[IO, (Int, Int)]((0, 0))
    def prop(n: String): IOTest[S, Ctx[S, G]] = c => Stream.eval(running.update { case (k, m) => (k + 1, m max k + 1) } *>
      timer.sleep(300.millis) *> running.update { case (k, m) => (k - 1, m) } *> c.g.get).flatMap(o => c.log(n + o)).as(Event(n, true))
    val names = List.tabulate(150)("p" + _)
    check(StreamSpec[IO, G, Ctx[S, G]](
      λ[FunctionK[λ[γ => G => S[γ]], S]](f => Stream.bracket(open.set(true))(_ => open.set(false)) >> f(open)),
      FunctionK.id[λ[γ => Ctx[S, G] => S[γ]]], names.map(prop)), names)
    // With 150 properties each sleeping 300ms, ending at (0, 100) means all of them finished and
    // exactly 100, never more, overlapped at the peak.
    assertEquals((0, 100), running.get.unsafeRunSync())
  }
}
