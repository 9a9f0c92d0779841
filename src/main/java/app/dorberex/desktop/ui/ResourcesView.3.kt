package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.protocol.ResLevel
import app.dorberex.protocol.Resources
import app.dorberex.protocol.ServerStats
import kotlin.time.Duration.Companion.minutes

// Lays out the memory, disk and CPU meters side by side in a row.
@Composable
private fun Meters(st: ServerStats) {
    val memPct = Resources.memUsedRatio(st.mem) * 100
    val disk = Resources.worstDisk(st) // el disco más lleno
    val history = st.history
    // Fifteen minutes is 900000 ms.
    val windowSpan = 15.minutes.inWholeMilliseconds
    // Floor of 1.0 keeps the history division below from dividing by zero when the reported total
    // is 0 or negative.
    val totalMem = st.mem.total.coerceAtLeast(1.0)
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Meter(
            "Memoria", memPct,
            Resources.memLevel(st),
            Resources.memLine(st.mem),
            Modifier.weight(1f).fillMaxHeight(),
            series = history.map { it.at to it.memUsed / totalMem * 100.0 },
            end = st.at, window = windowSpan, threshold = 90.0,
        )
        // With no disk the meter is left out, and the remaining meters split the row width between
        // them by equal weight.
        if (disk != null) Meter(
            "Disco", disk.usedRatio * 100,
            Resources.diskLevel(disk), Resources.diskLine(disk),
            Modifier.weight(1f).fillMaxHeight(),
            series = null,
            end = st.at, window = windowSpan, threshold = 95.0,
            extra = if (st.disks.size > 1) "${st.disks.size} discos · se muestra el más lleno" else null,
        )
        Meter(
            "CPU", st.cpuPct, ResLevel.Ok, Resources.cpuLine(st),
            Modifier.weight(1f).fillMaxHeight(),
            series = history.map { it.at to it.cpu },
            end = st.at, window = windowSpan, threshold = null,
        )
    }
}
