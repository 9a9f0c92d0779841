/*
 * Puts an overflow button on the list that opens a dark menu of actions for the current host. The
 * local `open` flag is the menu's only visibility state: the button sets it true, and dismissing
 * the menu or choosing an item clears it. Each copy entry copies one `AppState` field through
 * `state.clipboard`, shows an Ok toast and closes the menu.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C

/** Overflow minimal de la lista, con menú oscuro. */
@Composable
private fun ListMenu(state: AppState) {
    // Held with `remember`, so the flag survives recomposition; each item must reset it itself, or
    // the menu stays open after the action.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconBtn(Icons.More, "Opciones de la lista", onClick = { open = true })
        DarkMenu(open = open, onDismiss = { open = false }) {
            // Enabled only when `hostVal` has a non-whitespace character, so an empty or
            // spaces-only host cannot be copied.
            MenuItem("Copiar host", enabled = state.hostVal.isNotBlank()) {
                state.clipboard.copy(state.hostVal); state.showToast("Host copiado", kind = ToastKind.Ok); open = false
            }
            MenuItem("Copiar usuario", enabled = state.usrVal.isNotBlank()) {
                state.clipboard.copy(state.usrVal); state.showToast("Usuario copiado", kind = ToastKind.Ok); open = false
            }
            // Uses `isNotEmpty`, not `isNotBlank`, so a password of only spaces, for example "  ",
            // still enables the item, unlike host and user.
            MenuItem("Copiar contraseña", enabled = state.pwdVal.isNotEmpty()) {
                state.clipboard.copy(state.pwdVal); state.showToast("Contraseña copiada", kind = ToastKind.Ok); open = false
            }
            MenuDivider()
            MenuItem("Mover a grupo…") { state.showToast("Mover a grupo: pendiente"); open = false }
            MenuItem("Editar host") { state.showToast("Editar host: pendiente"); open = false }
            MenuDivider()
            MenuItem("Borrar host") { state.showToast("Borrar host: pendiente", kind = ToastKind.Err); open = false }
        }
    }
}
