package app.dorberex.desktop

import app.dorberex.protocol.PreviewPort
import app.dorberex.protocol.Previews
import java.util.UUID

/**
 * Pure helpers for the local Front pane: port selection, chip text, stable ids
 * and the window geometry used to place the pane beside the terminal.
 */
object FrontLocal {
    const val NAME: String = "Front local"

    const val PHONE_WIDTH: Int = 390
    const val MIN_WIDTH: Int = 320

    const val DEFAULT_WIDTH: Int = 560
    const val TERM_MIN: Int = 360
    const val MAIN_MIN: Int = 640
    const val SIDE_MAX: Int = 1600
    const val SAVED_MAX: Int = 40
    const val RELOAD_DELAY_MS: Long = 700L

    /** One key per (agent, session). */
    fun key(agentId: String, sessionId: String): String = "$agentId|$sessionId"

    /** The visible ports that are web servers or declare a path. */
    fun webPorts(ports: List<PreviewPort>?): List<PreviewPort> =
        Previews.visible(ports).filter { it.web || it.path != null }

    /** The visible port matching [chosen], else the main preview. */
    fun current(ports: List<PreviewPort>?, chosen: Int?): PreviewPort? {
        val lane = Previews.visible(ports)
        // A chosen port that is no longer visible falls back to the main preview.
        return chosen?.let { sel -> lane.firstOrNull { it.port == sel } }
            ?: Previews.main(ports)
    }

    /** The chip label for the main preview: `Front local · <item>`. */
    fun chip(ports: List<PreviewPort>?): String? =
        Previews.main(ports)?.let { "$NAME · ${Previews.item(it)}" }

    /** [first] leads, followed by the other web ports, at most four in total. */
    fun tunnelPorts(
        ports: List<PreviewPort>?,
        first: PreviewPort?,
    ): List<PreviewPort> {
        // Removing [first] by port keeps it from appearing twice; [first] itself is kept even if
        // it is not a web port.
        val rest = webPorts(ports).filter { first == null || it.port != first.port }
        return listOfNotNull(first)
            .plus(rest)
            .take(4)
    }

    /** A stable name-based UUID for (agent, session). */
    fun storeId(agentId: String, sessionId: String): String =
        UUID.nameUUIDFromBytes("dorberex-front|$agentId|$sessionId".toByteArray(Charsets.UTF_8)).toString()

    /** A note shown when the port had to be remapped to a different local port. */
    fun portNote(port: Int, localPort: Int): String? =
        if (localPort > 0 && localPort != port)
            "En esta Mac es :$localPort (el :$port estaba ocupado): lo que la página pida a localhost:$port no llega"
        else null

    /** An axis-aligned rectangle. */
    data class Box(val x: Int, val y: Int, val w: Int, val h: Int) {
        val right: Int get() = x + w
    }

    /** Clamps [width] between [MIN_WIDTH] and what leaves [TERM_MIN] of [available]
     *  for the terminal (never below [MIN_WIDTH]). */
    fun clampWidth(width: Int, available: Int): Int =
        width.coerceIn(MIN_WIDTH, (available - TERM_MIN).coerceAtLeast(MIN_WIDTH))

    /** The free space right of [window] on [screen], capped at [panel]. */
    fun grow(window: Box, screen: Box, panel: Int): Int =
        (screen.right - window.right).coerceIn(0, panel.coerceAtLeast(0))

    /** Where [window] goes to make room for a [panel]-wide pane.  Embedded widens it
     *  by the free space on the right; Side frees room by shifting it left, then by
     *  shrinking it down to [minWidth]. */
    fun place(
        host: FrontHostKind, window: Box, screen: Box, panel: Int,
        minWidth: Int = MAIN_MIN,
    ): Box = if (host == FrontHostKind.Embedded) {
        // Grows by at most [panel] and only into screen space right of the window; no growth when
        // it already reaches the edge.
        window.copy(w = window.w + grow(window, screen, panel))
    } else {
        // This is the pane width not covered by free space right of the window; a window
        // overhanging the screen edge counts as having zero free space.
        var missing = panel - (screen.right - window.right).coerceAtLeast(0)
        if (missing <= 0) window
        else {
            // Shift left first, but never past the screen's left edge.
            val fromTerm = missing.coerceAtMost((window.x - screen.x).coerceAtLeast(0))
            missing -= fromTerm
            // Then shrink, never below [minWidth]; any width still missing stays uncovered.
            val fromFront = missing.coerceAtMost((window.w - minWidth).coerceAtLeast(0))
            // Screen x=0 w=1920, window x=200 w=1600, panel 560: missing 440, shift 200, shrink
            // 240, giving x=0 w=1360.
            Box(window.x - fromTerm, window.y, window.w - fromFront, window.h)
        }
    }

    /** The rect to go back to: [before], when placing changed the window and it is
     *  still where it was placed; otherwise null. */
    fun restore(current: Box, placed: Box, before: Box): Box? =
        if (placed != before && current == placed) before else null

    /** A [width]-wide box directly right of [main], with its top and height. */
    fun side(main: Box, width: Int): Box = Box(main.right, main.y, width, main.h)
}
