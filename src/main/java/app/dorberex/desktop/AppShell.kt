/*
 * Builds the whole desktop shell as a composable run inside an ApplicationScope. It creates one
 * AppState, then registers process-wide AWT hooks: input timestamps, macOS quit, about,
 * preferences and reopen handlers, a Cmd-chord key dispatcher and the system menu bar. After that
 * it composes the tray, the side windows and the main window. A local visible flag and
 * state.focusTick work together: handlers set visible and bump the tick, and a LaunchedEffect
 * inside the window reacts to the tick by raising it. The trailing members are fixed labels and a
 * lights row used as composable slots.
 */
package app.dorberex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window

import app.dorberex.desktop.ui.A11y
import app.dorberex.desktop.ui.FakeLights
import app.dorberex.desktop.ui.LocalAwtWindow
import app.dorberex.desktop.ui.tabLabel
import app.dorberex.desktop.ui.LocalDragArea
import app.dorberex.desktop.ui.LocalFakeLights
import app.dorberex.desktop.ui.LocalMainVisible
import app.dorberex.desktop.ui.LocalTitleInset
import app.dorberex.desktop.ui.TeamWindow
import app.dorberex.desktop.ui.awtKeyName
import app.dorberex.desktop.ui.handleChordFromTerminal
import app.dorberex.desktop.ui.newShellHere
import app.dorberex.protocol.plural

import com.jediterm.terminal.ui.JediTermWidget

import java.awt.AWTEvent
import java.awt.Desktop
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.desktop.AppReopenedListener
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

internal object AppShell {
  /**
   * The ApplicationScope receiver supplies exitApplication, which becomes state.onQuit;
   * remember(this) rebinds it only if the scope changes.
   */
  internal val content: @Composable ApplicationScope.() -> Unit = {
      val state = remember { AppState() }
      state.onQuit = remember(this) { this::exitApplication }
      var visible by remember { mutableStateOf(true) }
      remember {
        // The preference is copied into A11y before load() runs; the trailing true only gives
        // remember a value, so this runs once on first composition.
        A11y.reduceMotion = state.prefs.reduceMotion
        A11y.load()
        true
      }
      state.hideWindow = remember { { if (isMac) visible = false } }
      // Tracks the time of the last key, mouse or wheel input anywhere in the app.
      remember {
        // Added inside remember, so recompositions do not stack extra listeners; each qualifying
        // event overwrites the stamp with wall-clock milliseconds.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            { Updater.lastInput = System.currentTimeMillis() },
            AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK
        )
      }
      remember {
        // runCatching keeps startup going where Desktop is unsupported; if any call throws, the
        // handlers after it are not registered.
        runCatching {
          val d = Desktop.getDesktop()
          if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // state.quit() runs before performQuit so app state shuts down before the process is
            // allowed to exit.
            d.setQuitHandler { _, response ->
              state.quit()
              response.performQuit()
            }
          }
          // Registered without an isSupported check; reopening shows the window and bumps
          // focusTick so the window's effect brings it to front.
          d.addAppEventListener(AppReopenedListener {
            visible = true
            state.focusTick++
          })
          if (d.isSupported(Desktop.Action.APP_ABOUT)) {
            // About and Preferences each set their panel flag, then show and raise the window the
            // same way reopen does.
            d.setAboutHandler {
              visible = true
              state.aboutOpen = true
              state.focusTick++
            }
          }
          if (d.isSupported(Desktop.Action.APP_PREFERENCES)) {
            d.setPreferencesHandler {
              visible = true
              state.settingsOpen = true
              state.focusTick++
            }
          }
        }
      }
      // Cmd chords: font size in the classic UI, app shortcuts from inside the terminal in v2.
      remember {
        // Sees every key event before components do; returning true consumes it, and false lets
        // normal delivery continue.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
          when (e.id) {
            // Press and release tracking lets HeldKeys report auto-repeat for later chords.
            KeyEvent.KEY_PRESSED -> HeldKeys.down(e.keyCode)
            KeyEvent.KEY_RELEASED -> HeldKeys.up(e.keyCode)
          }
          // Only presses with Cmd held are examined; every other event falls through to the final
          // false.
          if (e.id == KeyEvent.KEY_PRESSED && e.isMetaDown) {
            // The chord is recorded for every named Cmd press, whichever UI is active and wherever
            // focus is.
            awtKeyName(e.keyCode)?.let { k ->
              HeldKeys.saw(Chord(k, true, e.isControlDown, e.isAltDown, e.isShiftDown))
            }
            val inTerm = SwingUtilities.getAncestorOfClass(JediTermWidget::class.java, e.component) != null
            // In the classic UI only font chords are consumed: Cmd+= gives fontStep(1f), Cmd+-
            // gives fontStep(-1f), Cmd+0 gives fontStep(null); any other Cmd key passes through.
            if (!state.useV2) {
              return@addKeyEventDispatcher when (e.keyCode) {
                KeyEvent.VK_MINUS, KeyEvent.VK_SUBTRACT -> {
                  state.fontStep(-1f)
                  true
                }
                KeyEvent.VK_0 -> {
                  state.fontStep(null)
                  true
                }
                KeyEvent.VK_EQUALS, KeyEvent.VK_ADD, KeyEvent.VK_PLUS -> {
                  state.fontStep(1f)
                  true
                }
                else -> false
              }
            }
            // In v2, Cmd presses outside a JediTermWidget ancestor are left alone; inside one,
            // focus is marked as terminal and the chord's handler result decides consumption.
            if (!inTerm) return@addKeyEventDispatcher false
            state.focusRegion = "terminal"
            // Keys awtKeyName cannot name are not consumed.
            val key = awtKeyName(e.keyCode) ?: return@addKeyEventDispatcher false
            val c = Chord(key, true, e.isControlDown, e.isAltDown, e.isShiftDown, HeldKeys.isRepeat(e.keyCode))
            return@addKeyEventDispatcher handleChordFromTerminal(state, c)
          }
          false
        }
      }
      MaterialTheme(colorScheme = DorberexColors, typography = DorberexType) {
        // These windows compose only while their state is set, inside the app theme.
        state.files?.let { FilesWindow(state, it) }
        if (state.teamOpen) TeamWindow(state)
      }
      val me = state.orgView?.sub
      val urgentNow = state.sessions
          .filter { state.isOnline(it.agentId) && state.statusOf(it).urgent && it.canAct(me) }
          .sortedBy { it.sinceMs }
      val workingNow = state.sessions.count { state.isOnline(it.agentId) && state.statusOf(it) == Status.Working }
      val open: () -> Unit = remember(state) {
        {
          // Setting visible alone would not raise an already visible window; bumping the tick is
          // what triggers toFront.
          visible = true
          state.focusTick++
        }
      }
      Tray(
          icon = if (urgentNow.isEmpty()) TrayIcon.Calm else TrayIcon.Needs,
          state = Notifier.tray,
          tooltip = if (urgentNow.isEmpty()) "Dorberex"
          else "Dorberex \u00b7 " + plural(urgentNow.size, "te necesita", "te necesitan"),
          menu = {
            if (state.useV2) {
              // Urgent rows are online sessions the current user can act on, oldest sinceMs first,
              // capped at 8; a 50-character name keeps its first 41 characters, trimmed, plus an
              // ellipsis.
              for (s in urgentNow.take(8)) {
                // Each row's click lambda is remembered per session, so it opens the window and
                // then selects that session.
                Item(
                    (s.name ?: s.title).let { if (it.length > 42) it.take(41).trimEnd() + "\u2026" else it } + " \u2014 " + s.server,
                    onClick = remember(open, state, s) {
                      {
                        open()
                        state.select(s)
                      }
                    }
                )
              }
              // With 11 urgent sessions the menu shows 8 rows and then "Ver las 11 en Ahora",
              // which opens the Now view.
              if (urgentNow.size > 8) {
                Item("Ver las ${urgentNow.size} en Ahora", onClick = remember(open, state) {
                  {
                    open()
                    state.showNow()
                  }
                })
              }
              if (workingNow > 0) {
                // A disabled row that only reports how many online sessions are working.
                Item("Trabajando \u00b7 $workingNow", enabled = false, onClick = remember { {} })
              }
              // The separator appears only when at least one status row sits above it.
              if (urgentNow.isNotEmpty() || workingNow > 0) Separator()
              Item("Abrir Dorberex", onClick = open)
              Item("Ir a\u2026", onClick = remember(open, state) {
                {
                  open()
                  state.paletteOpen = true
                }
              })
              // Only online servers are offered; with none, the submenu is omitted entirely.
              val online = state.orgServers().filter { it.online }
              if (online.isNotEmpty()) {
                Menu("Nueva shell") {
                  for (srv in online) {
                    Item(srv.saved.name, onClick = remember(open, state, srv) {
                      {
                        open()
                        state.newShell(srv)
                      }
                    })
                  }
                }
              }
              Separator()
              Item("Ajustes\u2026", onClick = remember(open, state) {
                {
                  open()
                  state.settingsOpen = true
                }
              })
            } else {
              // The classic tray always shows the count row, even at zero, and it switches the
              // view to needs.
              Item("Abrir Dorberex", onClick = open)
              Item(
                  if (urgentNow.size == 1) "1 te necesita" else "${urgentNow.size} te necesitan",
                  onClick = remember(open, state) {
                    {
                      open()
                      state.view = "needs"
                    }
                  }
              )
            }
            Item("Buscar actualizaciones\u2026", onClick = remember(state, open) {
              {
                // The update check starts before the window opens.
                state.checkUpdatesNow()
                open()
              }
            })
            Item("Salir de Dorberex", onClick = remember(state) { { state.quit() } })
          }
      )
      remember {
        // The macOS menu bar is built once; failures are swallowed like the other Desktop hooks.
        runCatching {
          val d = Desktop.getDesktop()
          if (isMac && d.isSupported(Desktop.Action.APP_MENU_BAR)) {
            // Every item gets a Cmd accelerator, plus Shift when asked, and runs its action on the
            // Swing action listener.
            fun item(text: String, key: Int, shift: Boolean = false, run: () -> Unit): JMenuItem =
                JMenuItem(text).apply {
                  accelerator = KeyStroke.getKeyStroke(
                      key,
                      InputEvent.META_DOWN_MASK or (if (shift) InputEvent.SHIFT_DOWN_MASK else 0)
                  )
                  addActionListener { run() }
                }

            val bar = JMenuBar()
            bar.add(JMenu("Archivo").apply {
              // Cmd+0 and Cmd+Shift+0 under Ventana both just open and raise the window.
              add(item("Abrir Dorberex", KeyEvent.VK_0) { open() })
              add(item("Nueva shell", KeyEvent.VK_T) {
                open()
                state.newShellHere()
              })
            })
            bar.add(JMenu("Ir").apply {
              add(item("Ir a\u2026", KeyEvent.VK_K) {
                open()
                state.paletteOpen = true
              })
              add(item("Ahora", KeyEvent.VK_1) {
                open()
                state.showNow()
              })
            })
            bar.add(JMenu("Ventana").apply {
              add(item("Dorberex", KeyEvent.VK_0, true) { open() })
            })
            d.setDefaultMenuBar(bar)
          }
        }
        // Returned so remember stores a value and the block does not run again.
        true
      }
      val windowState = remember { WindowPrefs.load() }
      val title = state.shown?.let { t -> tabLabel(state, t) + " \u2014 Dorberex" }
          ?: ("Dorberex" + (state.orgView?.name?.let { " \u2014 $it" } ?: ""))
      Window(
          onCloseRequest = remember(state) {
            {
              // On macOS in v2, unless the close preference is quit, closing only hides the
              // window; the close-hint flag limits the notification to the first time.
              if (isMac && state.useV2 && state.prefs.onClose != "quit") {
                visible = false
                if (!Store.flag("close-hint")) {
                  Store.setFlag("close-hint")
                  Notifier.tray.sendNotification(
                      Notification(
                          "Dorberex sigue en la barra de men\u00fas",
                          "Te avisa cuando un agente te necesite. Para salir: Cmd Q."
                      )
                  )
                }
              } else {
                state.quit()
              }
            }
          },
          state = windowState,
          visible = visible,
          title = title,
          icon = painterResource("dorberex-icon.png")
      ) {
        remember {
          // Losing focus clears held keys so a release missed while unfocused cannot leave a key
          // stuck, and records when focus was lost.
          window.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent) {
              HeldKeys.clear()
              Updater.focused = false
              Updater.blurredAt = System.currentTimeMillis()
            }

            override fun windowGainedFocus(e: WindowEvent) {
              Updater.focused = true
            }
          })
          true
        }
        // snapshotFlow emits only when the triple changes, so each move, resize or placement
        // change is saved once.
        LaunchedEffect(windowState) {
          snapshotFlow { Triple(windowState.position, windowState.size, windowState.placement) }
              .collect { (position, size, placement) -> WindowPrefs.save(position, size, placement) }
        }
        // Placement changes are also fed to WindowFillsCollector with the app state.
        LaunchedEffect(windowState) { snapshotFlow { windowState.placement }.collect(WindowFillsCollector(state)) }
        remember {
          // Set once on the AWT window; Compose sizing does not change it here.
          window.minimumSize = Dimension(640, 480)
          true
        }
        // Setting the system property dorberex.unifiedTitle to "false" turns the unified title bar
        // off; it is only ever on for the macOS v2 UI.
        val unified = isMac && state.useV2 && System.getProperty("dorberex.unifiedTitle") != "false"
        // Re-runs when unified flips; the three client properties switch together, so the title
        // text is hidden exactly when content extends under the title bar, and revalidate plus
        // repaint apply it.
        LaunchedEffect(unified) {
          if (isMac) {
            window.rootPane.putClientProperty("apple.awt.fullWindowContent", unified)
            window.rootPane.putClientProperty("apple.awt.transparentTitleBar", unified)
            window.rootPane.putClientProperty("apple.awt.windowTitleVisible", !unified)
            window.rootPane.revalidate()
            window.repaint()
          }
        }
        remember {
          // Compose keeps its own drop target on the panel in the content pane, where the drops
          // arrive; this one takes its place there.
          DropTarget(window.contentPane.getComponent(0), object : DropTargetAdapter() {
            // The drop is accepted before reading; dropComplete reports success only if a file
            // list was read, and an empty list succeeds without calling dropFiles.
            override fun drop(e: DropTargetDropEvent) {
              e.acceptDrop(DnDConstants.ACTION_COPY)
              @Suppress("UNCHECKED_CAST")
              val files = runCatching {
                e.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
              }.getOrNull()
              e.dropComplete(files != null)
              if (!files.isNullOrEmpty()) state.dropFiles(files)
            }
          }).also { state.dropTarget = it }
        }
        // Re-runs on every tick change; the zero check skips the initial value, so the window is
        // only raised after a handler has bumped it.
        LaunchedEffect(state.focusTick) {
          if (state.focusTick > 0) {
            visible = true
            window.toFront()
          }
        }
        // The in-window menu bar is composed only for the v2 UI.
        if (state.useV2) AppMenuBar(state, windowState)
        CompositionLocalProvider(
            LocalAwtWindow provides window,
            LocalMainVisible provides visible,
            // Without the unified title bar no system lights sit in the title inset: stand-ins are drawn.
            LocalFakeLights provides !unified,
            LocalTitleInset provides (if (unified) 78.dp else 0.dp),
            LocalDragArea provides { m, c ->
              if (unified) {
                // In unified mode this area also drags the window, and the 78dp inset leaves room
                // for the system lights.
                WindowDraggableArea(m) { c() }
              } else {
                Box(m) { c() }
              }
            }
        ) {
          // MainScreen and its children read the window, visibility and title-bar settings from
          // the locals provided above.
          MainScreen(state)
        }
      }
    }

  /**
   * Fills its space and places the drawn lights at the start, centred vertically.
   */
  internal val trafficLights: @Composable () -> Unit = {
      Row(
          modifier = Modifier.fillMaxSize(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
      ) {
        FakeLights()
      }
    }

  /**
   * Fixed labels shaped as composable lambdas, so they can be passed directly to slot parameters.
   */
  internal val forgetLabel: @Composable () -> Unit = {
      Text("Olvidar (hay que volver a emparejar)")
    }

  internal val shareTitle: @Composable () -> Unit = {
      Text("Compartir", fontSize = 17.sp, fontWeight = FontWeight(600))
    }

  internal val pairTitle: @Composable () -> Unit = {
      Text("Agregar servidor", fontSize = 17.sp, fontWeight = FontWeight(600))
    }

  /**
   * The hint is set in GeistMono, matching how codes are shown.
   */
  internal val codeHint: @Composable () -> Unit = {
      Text("dorberex1.\u2026", fontFamily = GeistMono)
    }

  internal val askAccessLabel: @Composable () -> Unit = {
      Text("Pedir acceso")
    }
}
