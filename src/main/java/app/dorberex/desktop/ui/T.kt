/*
 * Builds text styles in two families: sans for titles, body text, buttons and tabs, and mono for
 * section labels, code, prompts and small metadata. Each getter creates a new TextStyle on every
 * read, so toggling lowDpi affects only styles read after the change. Callers must read a style
 * again after toggling lowDpi to get the new size.
 */
package app.dorberex.desktop.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.dorberex.desktop.C

// Text styles from the design-system type ramp. Each style is built on access, so it picks up the
// current colors and the current [lowDpi] setting.
object T {
    // Compact-DPI scale: the smallest text (caption/section/meta/kbd) steps up from 11sp to 11.5sp.
    var lowDpi: Boolean = false
    /**
     * Only caption, section, meta and kbd read this size; every other style has a fixed size
     * between 12sp and 26sp.
     */
    private val smallPt get() = if (lowDpi) 11.5.sp else 11.sp

    // ── Sans ──
    val largeTitle: TextStyle get() = TextStyle(color = C.text, fontSize = 26.sp, fontWeight = FontWeight(600),
        fontFamily = sans, letterSpacing = (-0.022).em, lineHeight = 32.sp)
    /**
     * Tracking tightens more as titles grow because em scales with font size: -0.022em at 26sp is
     * about -0.57sp, -0.015em here at 17sp about -0.26sp, and headline's -0.01em at 14sp about
     * -0.14sp.
     */
    val title: TextStyle get() = TextStyle(color = C.text, fontSize = 17.sp, fontWeight = FontWeight(600),
        fontFamily = sans, letterSpacing = (-0.015).em, lineHeight = 22.sp)
    val headline: TextStyle get() = TextStyle(color = C.text, fontSize = 14.sp, fontWeight = FontWeight(600),
        fontFamily = sans, letterSpacing = (-0.01).em, lineHeight = 19.sp)
    val rowTitle: TextStyle get() = TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight(500),
        fontFamily = sans, lineHeight = 18.sp)
    val body: TextStyle get() = TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight(400),
        fontFamily = sans, lineHeight = 19.sp)
    val reading: TextStyle get() = TextStyle(color = C.text2, fontSize = 14.sp, fontWeight = FontWeight(400),
        fontFamily = sans, lineHeight = 22.sp)
    val callout: TextStyle get() = TextStyle(color = C.muted, fontSize = 12.sp, fontWeight = FontWeight(400),
        fontFamily = sans, lineHeight = 17.sp)
    /**
     * Line height stays 14sp when lowDpi raises the font to 11.5sp, so the line box does not grow.
     */
    val caption: TextStyle get() = TextStyle(color = C.muted, fontSize = smallPt, fontWeight = FontWeight(400),
        fontFamily = sans, lineHeight = 14.sp)
    val button: TextStyle get() = TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight(600),
        fontFamily = sans, lineHeight = 18.sp)
    val buttonSm: TextStyle get() = TextStyle(color = C.text, fontSize = 12.sp, fontWeight = FontWeight(600),
        fontFamily = sans, lineHeight = 16.sp)
    val tab: TextStyle get() = TextStyle(color = C.text, fontSize = 12.sp, fontWeight = FontWeight(500),
        fontFamily = sans, lineHeight = 16.sp)

    // ── Mono ──
    val section: TextStyle get() = TextStyle(color = C.muted, fontSize = smallPt, fontWeight = FontWeight(500),
        fontFamily = mono, letterSpacing = 0.06.em, lineHeight = 14.sp)
    /**
     * Same 13sp size and 18sp line height as shellTitle; only the weight differs, 600 against 400.
     */
    val groupTitle: TextStyle get() = TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight(600),
        fontFamily = mono, lineHeight = 18.sp)
    val shellTitle: TextStyle get() = TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight(400),
        fontFamily = mono, lineHeight = 18.sp)
    val meta: TextStyle get() = TextStyle(color = C.muted, fontSize = smallPt, fontWeight = FontWeight(400),
        fontFamily = mono, lineHeight = 14.sp)
    /**
     * Matches body's 13sp size and 19sp line height.
     */
    val code: TextStyle get() = TextStyle(color = C.text, fontSize = 13.sp, fontWeight = FontWeight(400),
        fontFamily = mono, lineHeight = 19.sp)
    val prompt: TextStyle get() = TextStyle(color = C.text, fontSize = 15.sp, fontWeight = FontWeight(400),
        fontFamily = mono, lineHeight = 20.sp)
    val kbd: TextStyle get() = TextStyle(color = C.text, fontSize = smallPt, fontWeight = FontWeight(500),
        fontFamily = mono, lineHeight = 14.sp)
    /**
     * Uses sans although listed under mono, with prompt's 15sp size and 20sp line height.
     */
    val brand: TextStyle get() = TextStyle(color = C.text, fontSize = 15.sp, fontWeight = FontWeight(600),
        fontFamily = sans, letterSpacing = (-0.02).em, lineHeight = 20.sp)

}
