/*
 * Defines a fixed set of line icons as Compose vector images drawn in code on a 24x24 grid. Nearly
 * every icon goes through the private icon helper, which wraps one stroked path with shared
 * styling, so each lambda only adds geometry. The circle and rrect extensions add closed subpaths
 * inside those lambdas, while starFill builds its own filled path directly. Each icon is a val on
 * a Kotlin object, so it is built once, when the object is first accessed, and then shared by
 * every caller.
 */
package app.dorberex.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Line icon set: 24x24 viewport, white stroke (recolored via tint), default
 * stroke width 1.75, round caps/joins, built as [ImageVector]s in code.
 */
object Icons {
    /**
     * A 24 dp default size over a 24-unit viewport makes one path unit one dp at default size. All
     * subpaths from block share one path, so one stroke width applies to the whole icon; heavier
     * glyphs such as shell or check pass a larger width. With round joins the miter limit of 4
     * does not apply.
     */
    private fun icon(name: String, width: Float = 1.75f, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(
            stroke = SolidColor(Color.White),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            strokeLineMiter = 4f,
        ) { block() }.build()

    /**
     * Uses two half-circle arcs because an arc whose start and end points are the same draws
     * nothing. With the sweep flag set, circle(12f, 12f, 8f) runs from (20, 12) through the bottom
     * (12, 20) to (4, 12), then back through the top.
     */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx + r, cy)
        arcTo(r, r, 0f, false, true, cx - r, cy)
        arcTo(r, r, 0f, false, true, cx + r, cy)
        close()
    }

    /**
     * Runs clockwise from the top edge, and each corner is a quadratic curve whose control point
     * is the sharp corner. For rrect(3.5f, 3.5f, 7f, 5f, 1.5f), the top edge spans (5, 3.5) to (9,
     * 3.5) and then curves to (10.5, 5). The radius should not exceed half of w or h, or the edges
     * run backwards.
     */
    private fun PathBuilder.rrect(x: Float, y: Float, w: Float, h: Float, r: Float) {
        moveTo(x + r, y)
        lineTo(x + w - r, y); quadTo(x + w, y, x + w, y + r)
        lineTo(x + w, y + h - r); quadTo(x + w, y + h, x + w - r, y + h)
        lineTo(x + r, y + h); quadTo(x, y + h, x, y + h - r)
        lineTo(x, y + r); quadTo(x, y, x + r, y)
        close()
    }

    val now = icon("now") { circle(12f, 12f, 8f); circle(12f, 12f, 3f) }
    val mapa = icon("mapa") { rrect(3.5f, 3.5f, 7f, 5f, 1.5f); rrect(3.5f, 15.5f, 7f, 5f, 1.5f); rrect(13.5f, 15.5f, 7f, 5f, 1.5f); moveTo(7f, 8.5f); lineTo(7f, 15.5f); moveTo(7f, 12f); lineTo(17f, 12f); lineTo(17f, 15.5f) }
    /**
     * Each 0.1-unit segment with round caps renders as a dot about one stroke width across. The
     * more, server and keyboard icons draw their dots the same way.
     */
    val all = icon("all") { moveTo(9f, 6f); lineTo(20f, 6f); moveTo(9f, 12f); lineTo(20f, 12f); moveTo(9f, 18f); lineTo(20f, 18f); moveTo(4.5f, 6f); lineTo(4.6f, 6f); moveTo(4.5f, 12f); lineTo(4.6f, 12f); moveTo(4.5f, 18f); lineTo(4.6f, 18f) }
    /**
     * The large-arc flag draws three quarters of a radius-8 circle from the top (12, 4) clockwise
     * to the left (4, 12), leaving the top-left quarter open above the clock hands.
     */
    val working = icon("working") { moveTo(12f, 4f); arcTo(8f, 8f, 0f, true, true, 4f, 12f); moveTo(12f, 8f); lineTo(12f, 12f); lineTo(14.5f, 14f) }
    val star = icon("star") { moveTo(12f, 3.5f); lineTo(14.6f, 8.8f); lineTo(20.4f, 9.6f); lineTo(16.2f, 13.7f); lineTo(17.2f, 19.5f); lineTo(12f, 16.8f); lineTo(6.8f, 19.5f); lineTo(7.8f, 13.7f); lineTo(3.6f, 9.6f); lineTo(9.4f, 8.8f); close() }
    /**
     * Built without icon because that helper sets no fill. It uses the same ten points as star, so
     * the two line up when swapped, and the 1.5 stroke with round joins softens the filled points.
     */
    val starFill = ImageVector.Builder("starFill", 24.dp, 24.dp, 24f, 24f).path(
        fill = SolidColor(Color.White), stroke = SolidColor(Color.White), strokeLineWidth = 1.5f, strokeLineJoin = StrokeJoin.Round,
    ) { moveTo(12f, 3.5f); lineTo(14.6f, 8.8f); lineTo(20.4f, 9.6f); lineTo(16.2f, 13.7f); lineTo(17.2f, 19.5f); lineTo(12f, 16.8f); lineTo(6.8f, 19.5f); lineTo(7.8f, 13.7f); lineTo(3.6f, 9.6f); lineTo(9.4f, 8.8f); close() }.build()
    val shell = icon("shell", 2.2f) { moveTo(5f, 7f); lineTo(10f, 12f); lineTo(5f, 17f); moveTo(12.5f, 17.5f); lineTo(19f, 17.5f) }
    val server = icon("server") { rrect(3.5f, 4f, 17f, 7f, 2f); rrect(3.5f, 13f, 17f, 7f, 2f); moveTo(7.5f, 7.5f); lineTo(7.6f, 7.5f); moveTo(7.5f, 16.5f); lineTo(7.6f, 16.5f) }
    /**
     * The radius-2.5 large arc forms the hook of the question mark, and the quadratic curve bends
     * it down into the stem. The short segment at y 16.6 makes the dot.
     */
    val help = icon("help") { circle(12f, 12f, 8.5f); moveTo(9.6f, 9.6f); arcTo(2.5f, 2.5f, 0f, true, true, 13.2f, 11.8f); quadTo(12f, 12.4f, 12f, 13.6f); moveTo(12f, 16.6f); lineTo(12.05f, 16.6f) }
    val people = icon("people") { circle(9f, 8.5f, 3.5f); moveTo(2.5f, 19.5f); quadTo(3f, 14f, 9f, 14f); quadTo(15f, 14f, 15.5f, 19.5f); moveTo(15.5f, 5.2f); quadTo(18.5f, 5.5f, 18.5f, 8.5f); quadTo(18.5f, 11.3f, 15.8f, 11.8f); moveTo(17.5f, 14.3f); quadTo(21f, 15f, 21.5f, 19.5f) }
    val plus = icon("plus", 2f) { moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f) }
    val chevron = icon("chevron", 2f) { moveTo(9.5f, 6f); lineTo(15.5f, 12f); lineTo(9.5f, 18f) }
    val chevronDown = icon("chevronDown", 2f) { moveTo(6f, 9.5f); lineTo(12f, 15.5f); lineTo(18f, 9.5f) }
    val close = icon("close", 2f) { moveTo(6.5f, 6.5f); lineTo(17.5f, 17.5f); moveTo(17.5f, 6.5f); lineTo(6.5f, 17.5f) }
    val more = icon("more", 2.6f) { moveTo(6f, 12f); lineTo(6.05f, 12f); moveTo(12f, 12f); lineTo(12.05f, 12f); moveTo(18f, 12f); lineTo(18.05f, 12f) }
    val search = icon("search") { circle(10.5f, 10.5f, 6.5f); moveTo(15.5f, 15.5f); lineTo(20f, 20f) }
    val panelLeft = icon("panelLeft") { rrect(3f, 4.5f, 18f, 15f, 2.5f); moveTo(9f, 4.5f); lineTo(9f, 19.5f) }
    /**
     * The shackle is a radius-4 half circle from (8, 7.5) to (16, 7.5) that drops back to the body
     * at 10.5.
     */
    val lock = icon("lock") { rrect(5f, 10.5f, 14f, 10f, 2f); moveTo(8f, 10.5f); lineTo(8f, 7.5f); arcTo(4f, 4f, 0f, false, true, 16f, 7.5f); lineTo(16f, 10.5f) }
    /**
     * The arc ends at (15.6, 5.8) with no line down, so the shackle stops short of the body's
     * right side and looks open.
     */
    val lockOpen = icon("lockOpen") { rrect(5f, 10.5f, 14f, 10f, 2f); moveTo(8f, 10.5f); lineTo(8f, 7.5f); arcTo(4f, 4f, 0f, false, true, 15.6f, 5.8f) }
    val folder = icon("folder") { moveTo(3.5f, 7f); quadTo(3.5f, 5f, 5.5f, 5f); lineTo(9.5f, 5f); lineTo(11.5f, 7.5f); lineTo(18.5f, 7.5f); quadTo(20.5f, 7.5f, 20.5f, 9.5f); lineTo(20.5f, 17f); quadTo(20.5f, 19f, 18.5f, 19f); lineTo(5.5f, 19f); quadTo(3.5f, 19f, 3.5f, 17f); close() }
    val file = icon("file") { moveTo(6f, 3.5f); lineTo(13.5f, 3.5f); lineTo(18.5f, 8.5f); lineTo(18.5f, 20.5f); lineTo(6f, 20.5f); close(); moveTo(13.5f, 3.5f); lineTo(13.5f, 8.5f); lineTo(18.5f, 8.5f) }
    val check = icon("check", 2.2f) { moveTo(5f, 12.5f); lineTo(9.5f, 17f); lineTo(19f, 7f) }
    val arrowUpRight = icon("arrowUpRight", 2f) { moveTo(7f, 17f); lineTo(17f, 7f); moveTo(9f, 7f); lineTo(17f, 7f); lineTo(17f, 15f) }
    val share = icon("share") { moveTo(12f, 3.5f); lineTo(12f, 14.5f); moveTo(8f, 7.5f); lineTo(12f, 3.5f); lineTo(16f, 7.5f); moveTo(5.5f, 11f); lineTo(5.5f, 19f); quadTo(5.5f, 20.5f, 7f, 20.5f); lineTo(17f, 20.5f); quadTo(18.5f, 20.5f, 18.5f, 19f); lineTo(18.5f, 11f) }
    /**
     * The large arc of radius 7.5 sweeps almost all the way around from (19.5, 12) to (17.3, 6.7).
     * The gap it leaves holds the arrowhead, whose corner is at (19.5, 8).
     */
    val refresh = icon("refresh") { moveTo(19.5f, 12f); arcTo(7.5f, 7.5f, 0f, true, true, 17.3f, 6.7f); moveTo(19.5f, 3.5f); lineTo(19.5f, 8f); lineTo(15f, 8f) }
    val upload = icon("upload") { moveTo(12f, 15f); lineTo(12f, 4f); moveTo(7.5f, 8.5f); lineTo(12f, 4f); lineTo(16.5f, 8.5f); moveTo(4.5f, 15f); lineTo(4.5f, 19.5f); lineTo(19.5f, 19.5f); lineTo(19.5f, 15f) }
    val download = icon("download") { moveTo(12f, 4f); lineTo(12f, 15f); moveTo(7.5f, 10.5f); lineTo(12f, 15f); lineTo(16.5f, 10.5f); moveTo(4.5f, 15f); lineTo(4.5f, 19.5f); lineTo(19.5f, 19.5f); lineTo(19.5f, 15f) }
    val back = icon("back", 2f) { moveTo(14.5f, 6f); lineTo(8.5f, 12f); lineTo(14.5f, 18f) }
    /**
     * Uses the same points as chevron but is built as a separate vector.
     */
    val forward = icon("forward", 2f) { moveTo(9.5f, 6f); lineTo(15.5f, 12f); lineTo(9.5f, 18f) }
    /**
     * Two concentric circles, with four short ticks on the axes just outside the outer ring.
     */
    val gear = icon("gear") { circle(12f, 12f, 3f); circle(12f, 12f, 8f); moveTo(12f, 2.5f); lineTo(12f, 4f); moveTo(12f, 20f); lineTo(12f, 21.5f); moveTo(2.5f, 12f); lineTo(4f, 12f); moveTo(20f, 12f); lineTo(21.5f, 12f) }
    val keyboard = icon("keyboard") { rrect(2.5f, 6f, 19f, 12f, 2.5f); moveTo(6.5f, 10f); lineTo(6.6f, 10f); moveTo(10f, 10f); lineTo(10.1f, 10f); moveTo(13.5f, 10f); lineTo(13.6f, 10f); moveTo(17f, 10f); lineTo(17.1f, 10f); moveTo(8f, 14f); lineTo(16f, 14f) }
    val messages = icon("messages") { moveTo(4f, 6.5f); quadTo(4f, 4.5f, 6f, 4.5f); lineTo(18f, 4.5f); quadTo(20f, 4.5f, 20f, 6.5f); lineTo(20f, 14.5f); quadTo(20f, 16.5f, 18f, 16.5f); lineTo(10f, 16.5f); lineTo(6f, 20f); lineTo(6f, 16.5f); quadTo(4f, 16.5f, 4f, 14.5f); close() }
    val terminal = icon("terminal") { rrect(3f, 5f, 18f, 14f, 2.5f); moveTo(7f, 10f); lineTo(10f, 12.5f); lineTo(7f, 15f); moveTo(12.5f, 15f); lineTo(17f, 15f) }
    val pencil = icon("pencil") { moveTo(4.5f, 19.5f); lineTo(5.5f, 15f); lineTo(15.5f, 5f); quadTo(17f, 3.5f, 18.5f, 5f); quadTo(20f, 6.5f, 18.5f, 8f); lineTo(8.5f, 18f); close(); moveTo(13.5f, 7f); lineTo(16.5f, 10f) }
    val archive = icon("archive") { rrect(3.5f, 4.5f, 17f, 4.5f, 1.5f); moveTo(5f, 9f); lineTo(5f, 18f); quadTo(5f, 19.5f, 6.5f, 19.5f); lineTo(17.5f, 19.5f); quadTo(19f, 19.5f, 19f, 18f); lineTo(19f, 9f); moveTo(10f, 13f); lineTo(14f, 13f) }
    val fingerprint = icon("fingerprint", 1.5f) { moveTo(6f, 8f); quadTo(8.5f, 4f, 12f, 4f); quadTo(17.5f, 4f, 18.5f, 10f); moveTo(5f, 12f); quadTo(5f, 10f, 6f, 9f); moveTo(8.5f, 19f); quadTo(7.5f, 16.5f, 7.5f, 12.5f); quadTo(7.5f, 8f, 12f, 8f); quadTo(16.5f, 8f, 16.5f, 12.5f); lineTo(16.5f, 14f); moveTo(12f, 12f); lineTo(12f, 14f); quadTo(12f, 18f, 14f, 20.5f); moveTo(18.5f, 14.5f); lineTo(18.5f, 13f) }
}
