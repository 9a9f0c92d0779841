/*
 * Sets the desktop app's dark Material3 look: Geist font families loaded from bundled font files,
 * a color scheme and a typography built from them, and a base body style. It also holds two
 * helpers the UI uses, one for the color of the agent's status dot and one for compact relative
 * timestamps. relTime reads the current clock, so its text is only fresh when it is called again.
 */
package app.dorberex.desktop

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant

// Tipografia — Geist.
val Geist = FontFamily(
    Font("fonts/Geist.ttf", FontWeight.Normal),
    Font("fonts/Geist.ttf", FontWeight.Medium),
    Font("fonts/Geist.ttf", FontWeight.SemiBold),
    Font("fonts/Geist.ttf", FontWeight.Bold),
)
/**
 * Both weights point at one file, as in Geist; the weight entries only tell Compose which file to
 * use for each requested weight.
 */
val GeistMono = FontFamily(
    Font("fonts/GeistMono.ttf", FontWeight.Normal),
    Font("fonts/GeistMono.ttf", FontWeight.Medium),
)

// Mapeo semántico a los roles de Material3.
val DorberexColors: ColorScheme = darkColorScheme(
    primary = C.green,
    onPrimary = C.bg,
    secondary = C.amber,
    background = C.bg,
    onBackground = C.text,
    surface = C.surface,
    onSurface = C.text,
    surfaceVariant = C.raised,
    onSurfaceVariant = C.muted,
    error = C.coral,
    outline = C.border2,
    outlineVariant = C.border,
)

/**
 * Starts from Material3's default Typography, so sizes, line heights and weights stay the defaults
 * and only the family changes, in all fifteen roles.
 */
val DorberexType: Typography = Typography().let { t ->
    // Todos los roles de Material con la familia Geist.
    t.copy(
        displayLarge = t.displayLarge.copy(fontFamily = Geist),
        displayMedium = t.displayMedium.copy(fontFamily = Geist),
        displaySmall = t.displaySmall.copy(fontFamily = Geist),
        headlineLarge = t.headlineLarge.copy(fontFamily = Geist),
        headlineMedium = t.headlineMedium.copy(fontFamily = Geist),
        headlineSmall = t.headlineSmall.copy(fontFamily = Geist),
        titleLarge = t.titleLarge.copy(fontFamily = Geist),
        titleMedium = t.titleMedium.copy(fontFamily = Geist),
        titleSmall = t.titleSmall.copy(fontFamily = Geist),
        bodyLarge = t.bodyLarge.copy(fontFamily = Geist),
        bodyMedium = t.bodyMedium.copy(fontFamily = Geist),
        bodySmall = t.bodySmall.copy(fontFamily = Geist),
        labelLarge = t.labelLarge.copy(fontFamily = Geist),
        labelMedium = t.labelMedium.copy(fontFamily = Geist),
        labelSmall = t.labelSmall.copy(fontFamily = Geist),
    )
}

// Estilo base del cuerpo.
val BaseText = TextStyle(color = C.text, fontSize = 13.sp, fontFamily = Geist)

// Color del "punto vivo" según qué hace el agente (working / permission / waiting).
fun liveColor(live: String?): Color = when (live) {
    "working" -> C.green
    "permission" -> C.coral
    "waiting" -> C.amber
    else -> C.faint
}

// Tiempo relativo compacto desde un ISO-8601 ("ahora", "5 min", "3 h", "2 d");
// "" si el timestamp no parsea.
fun relTime(iso: String?): String {
    // A null or malformed string makes Instant.parse throw, and runCatching turns that into the
    // empty-string return.
    val t = runCatching { Instant.parse(iso) }.getOrNull() ?: return ""
    // Negative for a timestamp in the future, so that case falls into m < 1 and shows "ahora".
    val d = Duration.between(t, Instant.now())
    val m = d.toMinutes()
    return when {
        m < 1 -> "ahora"
        m < 60 -> "$m min"
        // Integer division truncates: 150 minutes gives "2 h", and 3000 minutes reaches the else
        // branch as 3000 / 1440 = "2 d".
        m < 24 * 60 -> "${m / 60} h"
        else -> "${m / (24 * 60)} d"
    }
}
