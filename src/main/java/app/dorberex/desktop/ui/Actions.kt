package app.dorberex.desktop.ui

import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Chord
import app.dorberex.desktop.HeldKeys
import app.dorberex.desktop.NowModel
import app.dorberex.desktop.Region
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.desktop.Snap
import app.dorberex.desktop.Status
import app.dorberex.desktop.Updater
import app.dorberex.desktop.canAct
import app.dorberex.desktop.nowModel
import app.dorberex.desktop.resolve
import app.dorberex.desktop.tabNumber
import app.dorberex.desktop.urgent
import app.dorberex.protocol.Sharing
import app.dorberex.protocol.canAct

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// Last time each action fired, so a repeat within 80 ms is dropped.
private val lastFired = HashMap<Action, Long>()

/** The shown tab's session, taken fresh from the session list while it is still there. */
internal fun AppState.shownSession(): Session? =
    shown?.session?.let { seen -> sessions.firstOrNull { it.agentId == seen.agentId && it.id == seen.id } ?: seen }

/** The session selected on the Now view, only while no tab is shown. */
internal fun AppState.nowCard(): Session? =
    if (shown == null) nowSel?.let { k -> sessions.firstOrNull { it.key == k } } else null

/** The state the shortcut resolver reads: the Now card, the urgent strip of the shown
 *  session, how long either has been on screen and whether the target is already acting. */
internal fun AppState.snap(): Snap {
    val card = nowCard()
    val cur = shownSession()
    // The strip only counts while the shown session is urgent and we may act on it.
    val strip = cur?.let { s -> statusOf(s).takeIf { it.urgent && s.canActHere(this) } }
    val now = System.currentTimeMillis()
    // The Now card wins over the shown session, so acting is checked against the card when both
    // exist.
    val target = card ?: cur
    // How long the card, or else the strip, has been on screen. Long.MAX_VALUE when neither is
    // shown, so nothing waits on a delay.
    return Snap(
        card?.let { statusOf(it) },
        card != null && tombstones[card.key] == (card.liveSince ?: ""),
        strip,
        tabs.size,
        since = if (card != null) now - nowSelAt else if (strip != null) now - stripShownAt else Long.MAX_VALUE,
        acting = target != null && acting.contains(target.key),
    )
}

/** Whether this user may act on the session and its server is online. */
internal fun Session.canActHere(st: AppState): Boolean =
    canAct(control, share, st.orgView?.sub) && st.isOnline(agentId)

/** Fixed UI-scale steps; 100% is the baseline. Shared by zoom in, zoom out and reset. */
internal val UI_SCALES = listOf(0.85f, 1.0f, 1.15f, 1.3f, 1.5f, 1.75f, 2.0f)

internal fun AppState.run(a: Action) {
    // Drops a repeat of the same action within 80 ms of its last run. The first run always passes
    // because a missing entry counts as 0. The time is recorded before the action runs, even if
    // the action then does nothing.
    val t = System.currentTimeMillis(); val last = lastFired[a]; if (t - (last ?: 0L) < 80L) return; lastFired[a] = t
    when (a) {
        // Step the UI scale one notch, or reset it; persists and confirms in the statusbar.
        Action.UiBigger, Action.UiSmaller, Action.UiReset -> {
            val steps = UI_SCALES
            // Finds the first step at or above the current scale, with a 0.01 margin for float
            // error. For example, 1.15 gives index 2, and 1.2 (not a step) gives index 3, the 1.3
            // step.
            val i = steps.indexOfFirst { it >= prefs.uiScale - 0.01f }.coerceAtLeast(0)
            val next = when (a) {
                // Stops at 2.0, so pressing again at the top keeps the same scale.
                Action.UiBigger -> steps[(i + 1).coerceAtMost(steps.size - 1)]
                // Stops at 0.85, so pressing again at the bottom keeps the same scale.
                Action.UiSmaller -> steps[(i - 1).coerceAtLeast(0)]
                else -> 1.0f
            }
            updatePrefs { it.copy(uiScale = next) }
            setHint("Interfaz al ${(next * 100).toInt()} %")
        }
        Action.Palette -> setPaletteOpen(!paletteOpen)
        Action.Now -> { showNow(); focusRegion = "now"; nowFocus += 1 }
        Action.Next -> jumpNext(); Action.Prev -> jumpNext(true)
        Action.Back -> back(); Action.Forward -> forward()
        Action.PrevTab -> cycleTab(-1); Action.NextTab -> cycleTab(1)
        Action.GoRequest -> { focusRegion = "strip"; stripFocus += 1 }
        Action.FocusSidebar -> { focusRegion = "sidebar"; sidebarFocus += 1 }
        // A hidden list is unhidden first so it can take focus.
        Action.FocusList -> { if (prefs.listHidden) updatePrefs { it.copy(listHidden = false) }; compactList = true; focusRegion = "list"; listFocus += 1 }
        Action.Search -> { if (prefs.listHidden) updatePrefs { it.copy(listHidden = false) }; compactList = true; focusRegion = "list"; searchFocus += 1 }
        Action.FocusContent -> { compactList = false
            // Focus order: the Now view when no tab is shown, then a live terminal, then an
            // actionable urgent strip, then the reply box.
            val t = shown; if (t == null) { focusRegion = "now"; nowFocus += 1 }
            else if (t.mode == "terminal" && t.term != null) { focusRegion = "terminal"; t.term?.widget?.requestFocusInWindow() }
            else { val ss = shownSession(); if (ss != null && statusOf(ss).urgent && ss.canActHere(this)) { focusRegion = "strip"; stripFocus += 1 }
                   else { focusRegion = "workspace"; replyFocus += 1 } } }
        Action.HideWindow -> hideWindow()
        Action.NewShell -> newShellHere()
        Action.StartAgent -> if (startServers().isNotEmpty()) openStart()
        Action.CloseTab -> closeShown()
        Action.AddServer -> pairOpen = true
        Action.ToggleSidebar -> updatePrefs { it.copy(sidebarRail = !it.sidebarRail) }
        Action.ToggleList -> { updatePrefs { it.copy(listHidden = !it.listHidden) }
            if (prefs.listHidden) setHint("Lista oculta · {⌃⌘L} para verla · {⌘K} para ir a…") }
        Action.ViewAll -> updatePrefs { it.copy(view = "all") }
        Action.ViewWorking -> updatePrefs { it.copy(view = "working") }
        Action.ViewPinned -> updatePrefs { it.copy(view = "pinned") }
        Action.ViewShells -> updatePrefs { it.copy(view = "shells") }
        Action.ToggleMode -> shown?.let { t -> if (t.session != null) { val k = keepOpen(); if (k != null) { if (k.mode == "terminal") showMessages(k) else showTerminal(k); rememberMode(k.mode) } } }
        Action.Files -> shown?.let { openTabFiles(it) }
        Action.FontUp -> fontStep(+1f)
        Action.FontDown -> fontStep(-1f)
        Action.FontReset -> fontStep(null)
        Action.Permit -> (nowCard() ?: shownSession())?.let { if (statusOf(it) == Status.Permission && it.canActHere(this)) permit(it) }
        Action.Reject -> (nowCard() ?: shownSession())?.let { if (statusOf(it) == Status.Permission && it.canActHere(this)) reject(it) }
        Action.Reply -> {
            // An urgent Now card we may act on gets its answer box armed.
            val pick = nowCard()
            // Any rejecting state is cleared before the reply box is armed.
            if (pick != null && statusOf(pick).urgent && pick.canActHere(this)) { setRejecting(null); setReplying(pick.key) }
            // Otherwise open the session and focus its answer box.
            else {
                (pick ?: shownSession())?.let { if (shown == null) select(it) }
                // In terminal mode this switches to the messages view, preferring the tab keepOpen
                // returns over the shown one.
                shown?.let { t -> (if (t.mode == "terminal" && t.session != null) t else null)?.let { t1 -> val k = keepOpen(); if (k != null) showMessages(k) else showMessages(t1) } }
                replyFocus += 1
            } }
        Action.ReadRequest -> (nowCard() ?: shownSession())?.let { if (statusOf(it).urgent) setReadFor(it) }
        // With no session shown, this falls back to resourceCulprit(), and only a working session
        // is interrupted.
        Action.Interrupt -> (shownSession() ?: resourceCulprit())?.let { if (it.live == "working") interrupt(it) }
        Action.Share -> shownSession()?.let { if (Sharing.canShare(orgView, it.share)) { setShareNote(null); setShareFor(it) } }
        Action.Rename -> (nowCard() ?: shownSession())?.let { askRename(it) }
        Action.Archive -> (nowCard() ?: shownSession())?.let { if (canArchive(it)) archive(it) }
        Action.CopyResume -> shownSession()?.let { copy(resumeCommand(it)); setLog("copiado · ${resumeCommand(it)}") }
        // Ask for access on every server whose lock holds back a request we could answer.
        Action.Unlock -> lockedRequestServers().forEach { s -> requestAccess(s) }
        Action.Team -> openTeam()
        Action.Shortcuts -> setShortcutsOpen(!shortcutsOpen)
        Action.Updates -> checkUpdatesNow()
        Action.Report -> openReportes()
        Action.OpenBackground -> return
    }
}

/** Dispatch a keyboard chord from wherever it fired — `region` says where.
 *  Returns whether to consume the event. Tab digits work from any region; digit 1
 *  goes to the Now view. OpenBackground is never consumed here. */
internal fun AppState.handleChord(c: Chord, region: Region): Boolean {
    // Recording the press here lets the menu bar tell a chord typed on the keyboard
    // from a click on its row.
    HeldKeys.saw(c)
    // Tab digits are handled before the resolver, so they work in every region and are always
    // consumed. Digit 1 opens the Now view, not a tab.
    tabNumber(c)?.let { n -> if (n == 1) run(Action.Now) else tabByNumber(n); return true }
    val a = resolve(c, region, snap())
    // Returning false lets the event go on to other handlers. run() treats this action as a no-op
    // too.
    if (a == Action.OpenBackground) return false
    if (a != null) { run(a); return true }
    return false
}

/** A menu-bar command: skipped when its own chord was just typed, since the keyboard
 *  dispatch has already run it. */
internal fun AppState.menuRun(a: Action) {
    val combo = Action.chords[a]
    if (HeldKeys.justTyped(combo)) return
    run(a)
}

/** A menu row is enabled only when its chord resolves to the same action in the
 *  current key region. Actions without a chord are always enabled. */
internal fun AppState.menuEnabled(a: Action): Boolean {
    val combo = Action.chords[a] ?: return true
    // Permit and Reject are judged as if the card had been on screen for long.
    val here = if (a == Action.Permit || a == Action.Reject) snap().copy(since = Long.MAX_VALUE) else snap()
    return resolve(combo, keyRegion(), here) == a
}

/** Run a menu action through its chord, unless that chord was just typed; resolved as
 *  if the card had been on screen for long. */
internal fun AppState.menuChord(a: Action) {
    val combo = Action.chords[a] ?: return
    if (HeldKeys.justTyped(combo)) return
    // Does nothing when the chord resolves to a different action in this region.
    if (resolve(combo, keyRegion(), snap().copy(since = Long.MAX_VALUE)) == a) run(a)
}

/** Whether the Now card for `key` shows as armed: its Enter (permission) or R
 *  (question) chord would fire from the Now region. */
internal fun AppState.cardArmed(key: String): Boolean {
    // Only a card selected on Now, with no tab shown, can look armed.
    if (nowSel == key && shown == null) {
        val region = keyRegion()
        if (region != Region.Now) return false
        val card = nowCard() ?: return false
        // The armed look ignores the on-screen delay and any action already in flight on the
        // target.
        val z = snap().copy(since = Long.MAX_VALUE, acting = false)
        return when (statusOf(card)) {
            Status.Permission -> resolve(Chord("Enter", meta = true), region, z) == Action.Permit
            Status.Question -> resolve(Chord("R", meta = true), region, z) == Action.Reply
            else -> false
        }
    }
    return false
}

/** New shell: on the shown tab's server when it is online and may launch, else on the
 *  first shell server. Does nothing when there is none. */
internal fun AppState.newShellHere() {
    // The shown tab's server is used only when it is online and may launch. Otherwise the first
    // shell server is used, and nothing happens when there is none.
    val hit = shown?.agentId?.let { serverOf(it) }?.takeIf { it.online && canLaunch(it) }
        ?: shellServers().firstOrNull() ?: return
    newShell(hit)
}

/** Online servers holding a permission request we may act on, whose elevation has expired. */
internal fun AppState.lockedRequestServers(): List<ServerState> {
    val now = System.currentTimeMillis()
    val me = orgView?.sub
    val rows = orgSessions()
        .filter { statusOf(it) == Status.Permission && it.canAct(me) && isOnline(it.agentId) }
        .mapNotNull { serverOf(it.agentId) }
    // Each server appears only once, because distinct runs before the filter. Unlock then asks a
    // server with several pending requests for access only once. An elevation ending exactly now
    // still counts as active.
    return rows.distinct().filter { it.elevatedUntil < now }
}

/** The command that resumes the session, by agent. */
internal fun resumeCommand(s: Session): String = when (s.agent) {
    "codex" -> "codex resume ${s.id}"
    "gemini" -> "gemini --resume ${s.id}"
    else -> "claude --resume ${s.id}"
}

internal fun copy(text: String) {
    // Clipboard failures are swallowed, so the copy can fail silently while the caller still logs
    // it.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/** Version of a downloaded update ready to apply, if any. */
internal fun updateReady(): String? = Updater.ready?.version

/** The Now model over this organization's sessions and servers. */
internal fun AppState.now(): NowModel =
    nowModel(orgSessions(), orgServers(), prefs.seen, tombstones, orgView?.sub, orgView?.role)

/** A chord from the terminal, dispatched as coming from the terminal region. */
internal fun handleChordFromTerminal(state: AppState, c: Chord): Boolean =
    state.handleChord(c, Region.Terminal)
