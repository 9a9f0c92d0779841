/*
 * Keeps the known agent ids with their display names and draws an agent's icon. AgentIcon uses
 * membership in names to choose between the bundled SVG at agents/<id>.svg, tinted, and a raised
 * circle holding the id's first letter. Both name and agentLabel fall back to the raw id, and
 * agentLabel reads a null id as claude.
 */
package app.dorberex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Agents {
    /**
     * Insertion order is kept, so iteration follows this list. Each id here needs a matching
     * agents/<id>.svg resource, because AgentIcon loads it for every listed id.
     */
    val names: LinkedHashMap<String, String> = linkedMapOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "grok" to "Grok Build",
        "qwen" to "Qwen Code",
        "opencode" to "OpenCode",
        "gemini" to "Gemini CLI",
        "antigravity" to "Antigravity",
        "kiro" to "Kiro",
        "goose" to "Goose",
        "cursor" to "Cursor",
    )

    fun name(id: String): String = names[id] ?: id
}

/**
 * El ícono de un agente: la marca real (teñida con [tint]) o, si es uno que no tenemos, una inicial en un círculo.
 */
@Composable
fun AgentIcon(id: String, size: Dp = 15.dp, tint: Color = C.text2) {
    if (Agents.names.containsKey(id)) {
        Image(
            painterResource("agents/$id.svg"),
            contentDescription = Agents.name(id),
            modifier = Modifier.size(size),
            colorFilter = ColorFilter.tint(tint),
        )
    } else {
        Box(
            Modifier.size(size).clip(CircleShape).background(C.raised),
            contentAlignment = Alignment.Center,
        ) {
            // The letter is 60% of the icon size, so the 15.dp default gives 9.sp; an empty id
            // shows no letter.
            Text(
                id.take(1).uppercase(),
                color = tint,
                fontSize = (size.value * 0.6f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

fun agentLabel(id: String?): String = Agents.name(id ?: "claude")
