package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState

/** Indicador visual de estado de autorización por servidor. */
@Composable
fun ServerMark(s: ServerState, size: Dp = 10.dp) {
    // Branch order sets priority: a pending approval outranks every other state, so a server
    // awaiting approval never shows as offline.
    when {
        s.approval != null -> PendingGlyph(size = size + 2.dp)
        s.down() -> OfflineGlyph(size = size + 2.dp)
        // Reached only when down() is false, meaning status starts with "conectando" while neither
        // online nor reconnecting.
        !s.online && !s.reconnecting -> Box(
            Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {                                                          // desconectado
            Box(Modifier.size(6.dp).clip(CircleShape).background(C.faint))
        }
        // The clock is read only when this recomposes, so an expired elevatedUntil switches to the
        // lock on the next recomposition.
        s.elevatedUntil > System.currentTimeMillis() -> Box(
            Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {                                                          // verde sólido (autorizado)
            Box(Modifier.size(7.dp).clip(CircleShape).background(C.green))
        }
        else -> Ico(Icons.lock, C.muted, size + 1.dp)
    }
}

/** Offline REAL = el enlace no está vivo. Si lo está, jamás es "caído". */
fun ServerState.down() =
    !online && !reconnecting && !status.startsWith("conectando")
