package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.Agents
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.Shell
import app.dorberex.desktop.relTime
import app.dorberex.desktop.shellTitle

// Content of one shell row: the icon, the title line with its age, and the detail line.
@Composable
fun ShellRow(sh: Shell, now: Long, runs: Session?, suffix: String?) {
    Row(
        Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(14.dp))
        // The fixed 16dp box makes every title start at the same x. Green marks an attached shell.
        Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            Ico(Icons.shell, if (sh.attached) C.green else C.muted, 16.dp)
        }
        Spacer(Modifier.width(8.dp))
        // The weight gives this column whatever width is left after the icon and spacers.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the title takes the spare width and ellipsizes, so the age text to its
                // right is never cut off.
                Text(
                    shellTitle(sh.cwd, sh.name),
                    Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = T.shellTitle
                )
                Spacer(Modifier.width(8.dp))
                Text(relTime(sh.createdMs, now), style = T.meta)
            }
            val line = buildAnnotatedString {
                append("shell · ${sh.server}")
                // A running agent session replaces the command, attach state and suffix details.
                if (runs != null) {
                    append(" · corre ${Agents.name(runs.agent)} › ")
                    withStyle(SpanStyle(color = C.text2)) { append(runs.title) }
                } else {
                    // A null command adds no segment, so no empty separator appears.
                    sh.command?.let { append(" · $it") }
                    if (sh.attached) {
                        withStyle(SpanStyle(color = C.green)) { append(" · en uso") }
                    }
                    suffix?.let { append(" · $it") }
                }
            }
            // Text past the row width is cut by the ellipsis, so the last segments, such as the
            // suffix, disappear first.
            Text(line, style = T.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
