package app.dorberex.desktop.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Corner-radius ramp.
object R {
    val xs = RoundedCornerShape(5.dp)
    val sm = RoundedCornerShape(7.dp)
    val md = RoundedCornerShape(10.dp)
    val lg = RoundedCornerShape(14.dp)
    /**
     * The 50 is a percent of the shape's size, not dp, so it stays a pill at any height.
     */
    val full = RoundedCornerShape(50)        // fully rounded (pill)
    // Rounds only the top corners, square at the bottom.
    val tabTop = RoundedCornerShape(topStart = 7.dp, topEnd = 7.dp)
}
