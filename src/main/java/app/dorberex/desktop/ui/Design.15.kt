package app.dorberex.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import app.dorberex.desktop.C
import app.dorberex.desktop.Status

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun hide(owner: Any, job: MutableState<Job?>) {
    // Cancel the pending job first, or a delayed show could open the tip after it was hidden.
    job.value?.cancel(); job.value = null
    SwingTooltip.hide(owner)
}

/** Показать тултип через 0.6с, если он ещё не запланирован и не показан. */
private fun schedule(
    owner: Any,
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<Job?>,
    lines: State<Triple<String, String, String>>,
) {
    // One pending show per owner: a hover while the delay runs or the tip is up does nothing, so
    // the delay never restarts.
    if (job.value?.isActive == true || SwingTooltip.showing(owner)) return
    job.value = scope.launch {
        delay(600)
        // Строки читаются после задержки, чтобы показать актуальный текст.
        SwingTooltip.show(owner, lines.value.first, lines.value.second, lines.value.third)
    }
}

private fun SemanticsPropertyReceiver.clickSemantics(label: String) {
    contentDescription = label
}

private fun FocusProperties.clickFocus() {
    canFocus = false
}

/** Двойной клик — второе нажатие раньше чем через 400 мс после первого. */
private fun clickHandle(onClick: () -> Unit, onDouble: (() -> Unit)? = null, lastClick: MutableState<Long>) {
    val last = System.currentTimeMillis()
    // onClick still runs on the first click of a pair. Without onDouble every press is a single
    // click.
    if (onDouble != null && last - lastClick.value < 400) {
        // Resetting to 0 makes a third quick click start a new pair instead of firing onDouble
        // again.
        lastClick.value = 0L; onDouble()
    } else { lastClick.value = last; onClick() }
}

private fun DrawScope.drawStatusGlyph(status: Status, muted: Boolean, pulse: Float) {
    val c = Offset(this.size.width / 2, this.size.height / 2)
    // A unit is a tenth of the width, so on a 20px box u is 2 and the Working dot has radius 8.
    val u = this.size.width / 10f
    when (status) {
        Status.Working -> drawCircle(C.Green.copy(alpha = pulse), radius = 4f * u, center = c)
        Status.Permission, Status.Question -> {
            val d = Path().apply {
                moveTo(c.x, c.y - 5f * u); lineTo(c.x + 5f * u, c.y)
                lineTo(c.x, c.y + 5f * u); lineTo(c.x - 5f * u, c.y); close()
            }
            if (muted) drawPath(d, C.Muted,
                style = Stroke(1.5f * u, join = StrokeJoin.Round))
            else drawPath(d, C.Coral)
        }
        Status.Done -> {
            val w = 2f * u; val h = 7.5f * u
            // The two bars sit 1.25u either side of centre, leaving a 2.5u gap.
            drawRect(C.Amber, topLeft = Offset(c.x - 1.25f * u - w, c.y - h / 2), size = androidx.compose.ui.geometry.Size(w, h))
            drawRect(C.Amber, topLeft = Offset(c.x + 1.25f * u, c.y - h / 2), size = androidx.compose.ui.geometry.Size(w, h))
        }
        Status.Idle -> drawCircle(C.Faint, radius = 3.25f * u, center = c,
            style = Stroke(1.5f * u))
    }
}
