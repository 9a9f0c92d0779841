package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import app.dorberex.desktop.AppState

/** Shows whichever modal sheets the app state currently asks for. */
@Composable
private fun Sheets(state: AppState) {
  if (state.pairOpen) {
    // Runs when the sheet enters composition and again whenever pairOk changes, so any positive
    // count closes the pairing sheet.
    LaunchedEffect(state.pairOk) {
      if (state.pairOk > 0) state.pairOpen = false
    }
    // remember(state) keeps one dismiss lambda per state, so recomposition does not hand the sheet
    // a new callback each time.
    PairSheet(state, remember(state) { { state.pairOpen = false } })
  }
  state.shareFor?.let { ShareSheet(state, it, remember(state) { { state.shareFor = null } }) }
  state.encargosFor?.let { EncargosSheet(state, it) }
  state.desdeCeroFor?.let { DesdeCeroSheet(state, it) }
  // quickFor holds a pair, unpacked into the sheet's two arguments.
  state.quickFor?.let { (s, d) -> QuickSheet(state, s, d) }
  state.revokeAsk?.let { (s, g) -> RevokeEncargosSheet(state, s, g) }
  state.repartirFor?.let { RepartirSheet(state, it) }
  state.loteOpen?.let { LoteSheet(state, it) }
  state.renameFor?.let { RenameSheet(state, it, remember(state) { { state.renameFor = null } }) }
  state.killShellFor?.let { KillShellSheet(state, it) }
  state.readFor?.let { ReadRequestSheet(state, it) }
  state.procsFor?.let { ProcsSheet(state, it) }
  state.killAsk?.let { KillSheet(state) }
  if (state.aboutOpen) AboutSheet(state)
  if (state.settingsOpen) SettingsSheet(state)
  if (state.helpSheet) HelpSheet(state)
  if (state.reportesSheet) ReportesSheet(state)
  state.startForm?.let { StartSheet(state, it) }
  // Only the first server waiting for approval gets a sheet.
  state.servers.firstOrNull { it.approval != null }?.let { ApprovalSheet(state, it) }
}
