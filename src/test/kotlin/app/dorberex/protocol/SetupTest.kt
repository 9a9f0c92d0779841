/*
 * Exercises Setup.view, which turns a SetupMarks record, the set of reached keys and the multi,
 * busy and now inputs into a pair: a SetupView and the updated SetupMarks. Tests pass the returned
 * marks into later calls, so the second value of each call is the state the next call starts from.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The guided setup card: the next step, what was achieved, folding, done and hidden. */
class SetupTest {
    /**
     * Fixes urgentKeys and open to false, so each test varies only marks, reached, multi, busy and
     * the clock.
     */
    private fun view(marks: SetupMarks, reached: Set<String> = emptySet(), multi: Boolean = false, busy: Boolean = false, now: Long = 0L) =
        Setup.view(marks, reached, multi, urgentKeys = false, busy = busy, open = false, now = now)

    @Test
    fun stepsFromMarks() {
        val (fresh, _) = view(SetupMarks())
        assertIs<SetupView.Open>(fresh)
        assertEquals("connect", fresh.result.next?.card)
        assertNull(fresh.achieved)

        // With CONNECT reached and multi set, the next step is STEP_IN on the "step-in-phone"
        // card, and the bar shows the first step done and the second not.
        val (open, marks) = view(SetupMarks(), reached = setOf(Setup.CONNECT), multi = true)
        assertIs<SetupView.Open>(open)
        assertEquals(SetupStep(Setup.STEP_IN, "step-in-phone"), open.result.next)
        assertEquals("Conectaste un servidor", open.achieved)
        assertEquals(listOf(true, false), open.bar.take(2).map { it.done })
        assertEquals("Paso 2 de 5 · Entrar", Setup.stepLabel(open.result.next!!))
        // A step once done stays done, even when the app no longer shows it.
        val (folded, _) = view(marks.terminal(), busy = true)
        // While busy, the card folds to a title counting 2 of 5. When not busy, it opens again at
        // POCKET, so both reached steps are passed over.
        assertIs<SetupView.Folded>(folded)
        assertEquals("Puesta a punto · 2 de 5", folded.title)
        assertEquals(Setup.POCKET, (view(marks.terminal()).first as SetupView.Open).result.next?.id)
    }

    @Test
    fun doneThenHidden() {
        // Two reached steps plus three dismissed ones settle all five.
        val all = SetupMarks().reach(setOf(Setup.CONNECT, Setup.STEP_IN)).dismiss(Setup.POCKET).dismiss(Setup.KEYS).dismiss(Setup.TEAM)
        val (done, marks) = view(all, now = 1_000)
        assertEquals(SetupView.Done, done)
        assertEquals(1_000L, marks.finishedAt)
        // 25 hours after finishedAt (1_000 + 90_000_000 ms), the Done card becomes Hidden.
        assertEquals(SetupView.Hidden, view(marks, now = 1_000 + 25 * 3_600_000L).first)
        // Five dismissed ids with nothing reached give Hidden at once, with no Done stage in
        // between.
        val skipped = SetupMarks(dismissed = setOf("01", "02", "03", "04", "05"))
        assertEquals(SetupView.Hidden, view(skipped).first)
    }
}
