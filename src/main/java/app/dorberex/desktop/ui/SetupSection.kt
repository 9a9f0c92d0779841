/*
 * Renders the guided setup panel from AppState. SetupSection asks the state for a view and step
 * marks, writes the marks back to state.setup after composition, then draws nothing, a done
 * message, a folded row or the open layout. The open layout shows a card for the next step with
 * its own action button, an optional achieved line and the step bar. Every button acts only
 * through AppState members (setupOpen, updateSetup, openTeam, pairOpen), so the change shows up in
 * a later recomposition.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.Setup
import app.dorberex.protocol.SetupBarItem
import app.dorberex.protocol.SetupResult
import app.dorberex.protocol.SetupStep
import app.dorberex.protocol.SetupView

/** The guided setup: a card for the next step, a done message, or a folded bar. */
@Composable
fun SetupSection(state: AppState, busy: Boolean, modifier: Modifier = Modifier) {
    // setupView returns both the view to draw and the marks; busy is passed in, so the same state
    // can yield a different view depending on it.
    val (view, marks) = state.setupView(busy)
    // SideEffect runs after each successful composition, so the marks reach state.setup without
    // writing state while composing.
    SideEffect { state.setup = marks }
    when (view) {
        // Hidden draws nothing, and the modifier goes unused.
        SetupView.Hidden -> Unit
        SetupView.Done -> Column(modifier.fillMaxWidth().padding(top = 18.dp)) {
            Box(
                Modifier.fillMaxWidth().clip(R.md).background(C.surface)
                    .border(1.dp, C.border, R.md).padding(16.dp)
            ) {
                Text(
                    "Listo. Las llaves son tuyas y Tilo te avisa cuando un agente te necesite.",
                    style = T.body.copy(color = C.text2),
                )
            }
        }
        is SetupView.Folded -> SetupFold(state, view, modifier)
        is SetupView.Open -> Column(
            modifier.fillMaxWidth().padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Puesta a punto")
                Spacer(Modifier.weight(1f))
                // The fold link is shown only while busy; it clears setupOpen, which the folded
                // row's click sets back to true.
                if (busy) Text(
                    "Plegar",
                    Modifier.heightIn(min = 24.dp)
                        .click(onClick = { state.setupOpen = false }, shape = R.xs)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    style = T.caption.copy(color = C.text2),
                )
            }
            // The card appears only when the result has a next step; otherwise only the achieved
            // line and the bar are drawn.
            view.result.next?.let { SetupCard(state, it, view.result) }
            view.achieved?.let { Achieved(it) }
            SetupBar(view.bar)
        }
    }
}

@Composable
private fun SetupFold(state: AppState, view: SetupView.Folded, modifier: Modifier) {
    // The whole row is one click target whose label is the view title followed by "Abrir".
    Row(
        modifier.fillMaxWidth().padding(top = 18.dp).heightIn(min = 36.dp).clip(R.md)
            .border(1.dp, C.border, R.md)
            .click(onClick = { state.setupOpen = true }, label = "${view.title}. Abrir", shape = R.md)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(view.title, style = T.callout.copy(color = C.text2))
        Spacer(Modifier.width(16.dp))
        // The bar takes all remaining width, which pushes the chevron to the row's end.
        SetupBar(view.bar, Modifier.weight(1f))
        Ico(Icons.chevronDown, color = C.muted, size = 14.dp)
    }
}

@Composable
private fun SetupCard(state: AppState, step: SetupStep, result: SetupResult) {
    // Amber styling needs both the urgentKeys flag and step id "04"; with urgentKeys true but step
    // "03", the card keeps surface colours.
    val urgent = result.urgentKeys && step.id == "04"
    // Uses the first org server's saved name, falling back to "build-01" when there is no server
    // or the saved name is null.
    val serverName = state.orgServers().firstOrNull()?.saved?.name ?: "build-01"
    // The device flag is true only for two or more devices, and the app is fixed to Mac.
    val copy = Setup.copy(step, serverName, state.myDevices() > 1, Setup.App.Mac)
    Column(
        Modifier.fillMaxWidth().clip(R.md)
            .background(if (urgent) C.amberBg else C.surface)
            .border(1.dp, if (urgent) C.amberBorder else C.border, R.md)
            .padding(start = 16.dp, top = 8.dp, bottom = 14.dp, end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Setup.stepLabel(step),
                style = T.meta.copy(color = if (urgent) C.amber else C.green),
                modifier = Modifier.weight(1f),
            )
            // Dismissing goes through updateSetup with this step's id.
            IconBtn(
                Icons.close, "Descartar",
                { state.updateSetup { it.dismiss(step.id) } },
                size = 24.dp,
            )
        }
        Text(copy.title, style = T.headline, modifier = Modifier.padding(end = 8.dp))
        Text(copy.text, style = T.body.copy(color = C.text2), modifier = Modifier.padding(end = 8.dp))
        // The spacer and button row exist only when SetupAction returns a label and action.
        SetupAction(state, step)?.let { (label, action) ->
            Spacer(Modifier.height(6.dp))
            Row {
                Btn(label, action, kind = BtnKind.Primary, size = BtnSize.Sm)
            }
        }
    }
}

/** Label and action of the button on a step's card, or null when the step has none. */
@Composable
private fun SetupAction(state: AppState, step: SetupStep): Pair<String, () -> Unit>? {
    // Keyed on step.id, so the copied flag survives recomposition for one step but starts false
    // again when a different step is shown.
    val copied = remember(step.id) { mutableStateOf(false) }
    // The choice is by the step's card string; any value not listed gives null, so the card has no
    // button.
    return when (step.card) {
        "step-in" -> "Abrir una terminal" to { state.openSomeTerminal() }
        "pocket" -> (if (copied.value) "Copiado" else "Copiar el link") to {
            copy("https://app-home.example/app/?lang=es&go=signin&from=qr")
            copied.value = true
        }
        "step-in-phone" -> "Ya lo hice" to { state.updateSetup { it.terminal() } }
        "keys" -> "Generar el código" to { state.openTeam("org") }
        "team" -> "Invitar" to {
            state.openTeam("invites")
            // After opening the invites tab the counter is bumped, so each press changes its value
            // even if that tab is already open.
            state.teamInviteFocus++
        }
        "connect" -> "Conectar" to { state.pairOpen = true }
        else -> null
    }
}

@Composable
private fun Achieved(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Ico(Icons.check, color = C.green, size = 12.dp)
        Spacer(Modifier.width(6.dp))
        Text(text, style = T.meta.copy(color = C.green))
    }
}

/** The step bar: each step's number, a check when done, and the current one highlighted. */
@Composable
fun SetupBar(bar: List<SetupBarItem>, modifier: Modifier = Modifier) {
    // Done wins over current in the spoken text, e.g. n "2", label "Llaves", current and not done
    // gives "2 · Llaves — el siguiente".
    val spoken = bar.joinToString(", ") {
        "${it.n} · ${it.label} — ${if (it.done) "hecho" else if (it.current) "el siguiente" else "falta"}"
    }
    // clearAndSetSemantics drops the children's own semantics, so screen readers read this one
    // summary instead of each glyph.
    Row(
        modifier.clearAndSetSemantics { contentDescription = "Puesta a punto: $spoken" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        bar.forEachIndexed { i, x ->
            if (i > 0) Text(" ─ ", style = T.meta.copy(color = C.faint))
            if (x.done) {
                Ico(Icons.check, color = C.green, size = 11.dp)
                Spacer(Modifier.width(3.dp))
            }
            Text(
                x.n,
                style = T.meta.copy(
                    color = when {
                        // Current is checked first, so a step both current and done gets the text
                        // colour, though its check icon still shows.
                        x.current -> C.text
                        x.done -> C.green
                        else -> C.muted
                    },
                ),
            )
        }
    }
}
