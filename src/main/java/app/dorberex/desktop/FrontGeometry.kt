package app.dorberex.desktop

/** Pure geometry: pixel rect -> absolute window points, scaled and offset by the origin. */
object FrontGeometry {
    data class Rect(val x: Double, val y: Double, val w: Double, val h: Double)

    fun toWindowPoints(
        pxX: Float, pxY: Float, pxW: Int, pxH: Int,
        scale: Double, originX: Int, originY: Int
    ): Rect {
        /**
         * A zero or negative scale falls back to 1.0, which keeps the division finite.
         */
        val s = if (scale > 0) scale else 1.0
        /**
         * For example, with scale 2.0 and origin 100, a pxX of 40 maps to 120.0.
         */
        return Rect(originX + pxX / s, originY + pxY / s, pxW / s, pxH / s)
    }
}
