/*
 * Builds the desktop file-browser window for one saved server, with a header for navigation, an
 * action row for uploads and refresh, transfer progress, status notes and a clickable listing.
 * Everything is drawn from one shared FilesState, and every user action is handed to AppState
 * (listDir, upload, download, closeFiles), which is expected to update that state and trigger
 * recomposition. FilesWindow owns only the close-confirmation flag, and FilesHeader owns only the
 * text being typed. The native FileDialog calls block the UI thread until the user closes them,
 * and a path or file is acted on only after that.
 */
package app.dorberex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.graphics.Color
import app.dorberex.desktop.ui.Btn
import app.dorberex.desktop.ui.BtnKind
import app.dorberex.desktop.ui.Field
import app.dorberex.desktop.ui.HRule
import app.dorberex.protocol.AgentStart
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Formats a byte count with 1024-based units, e.g. 1536 gives "1.5 KB" and 3221225472 gives "3.00
 * GB". Counts below 1024, including negatives, print as whole bytes. format uses the default
 * locale, so the decimal mark may be a comma.
 */
internal fun human(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
    // The 1024L literal makes this bound a Long multiplication, so 1 GiB is compared as a Long.
    n < 1024L * 1024 * 1024 -> "%.1f MB".format(n / 1024.0 / 1024)
    else -> "%.2f GB".format(n / 1024.0 / 1024 / 1024)
}

/** Texto en la fuente monoespaciada. */
@Composable
internal fun Mono(text: String, color: Color = C.muted, size: Int = 13, modifier: Modifier = Modifier) =
    Text(text, modifier, color = color, fontSize = size.sp, fontFamily = GeistMono)

/**
 * Top-level window for a file session; it stays open until AppState.closeFiles removes it. It
 * guards closing while f.progress is set and stacks the header, approval banner, actions,
 * progress, note, conflict buttons and listing in that order.
 */
@Composable
fun FilesWindow(state: AppState, f: FilesState) {
    // Con una transferencia en curso se pregunta antes de cerrar la ventana.
    var confirmClose by remember { mutableStateOf(false) }
    // While a transfer is running, a close request only raises the dialog below, and closeFiles
    // runs later from "Cerrar igual". With no transfer, the window closes at once.
    Window(
        onCloseRequest = {
            if (f.progress != null) confirmClose = true else state.closeFiles()
        },
        title = "Archivos en ${f.server.saved.name}",
        state = rememberWindowState(width = 780.dp, height = 580.dp),
    ) {
        MaterialTheme(colorScheme = DorberexColors, typography = DorberexType) {
            // BaseText becomes the default style for every Text inside, so only overrides such as
            // fontSize need passing.
            CompositionLocalProvider(LocalTextStyle provides BaseText) {
            Surface(Modifier.fillMaxSize(), color = C.bg) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilesHeader(state, f)
                    // Solo se muestra una aprobación pendiente de tipo código.
                    val code = f.server.approval
                        ?.takeIf { it.code.isNotEmpty() && it.kind == "code" }
                    // The banner shows only when an approval exists with a non-empty code and kind
                    // "code"; any other approval kind shows nothing here.
                    if (code != null) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(C.amberBg)
                                .border(1.dp, C.amberBorder, RoundedCornerShape(10.dp))
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Aprobalo en el iPhone con Face ID · código ", color = C.text2)
                            Mono(code.code, C.text, size = 18)
                        }
                    }
                    // window is the Compose window's underlying AWT Frame, passed down so native
                    // file dialogs are parented to it.
                    FilesActions(state, window, f)
                    // Progreso global de la transferencia.
                    f.progress?.let { (what, p) ->
                        Text("$what · ${(p * 100).toInt()} %", fontSize = 13.sp)
                        LinearProgressIndicator(
                            progress = { p },
                            Modifier.fillMaxWidth(),
                            color = C.green,
                            trackColor = C.raised,
                        )
                    }
                    // A note that starts with the check mark is shown green, and any other text
                    // amber.
                    f.note?.let {
                        // ✓ = completado; lo demás se muestra en ámbar.
                        Text(it, color = if (it.startsWith("✓")) C.green else C.amber, fontSize = 13.sp)
                    }
                    // Conflicto de subida: el destino ya existe; se puede pisar o dejar.
                    f.conflict?.let { name ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Retries only the conflicting file, with the second argument set to
                            // true so the existing destination is replaced.
                            Btn("Pisar ${name.name}", { state.upload(listOf(name), true) }, BtnKind.DestructiveFilled)
                            // Keeping the file clears the conflict and its note together, so
                            // neither banner remains.
                            Btn("Dejarlo", {
                                f.conflict = null
                                f.note = null
                            })
                        }
                    }
                    HRule()
                    FilesList(state, window, f)
                }
            }
            // Drawn inside the window content so the dialog belongs to this window; both buttons
            // reset confirmClose first.
            if (confirmClose) {
                AlertDialog(
                    onDismissRequest = { confirmClose = false },
                    confirmButton = {
                        Btn("Cerrar igual", {
                            confirmClose = false
                            state.closeFiles()
                        }, BtnKind.DestructiveFilled)
                    },
                    dismissButton = { Btn("Seguir", { confirmClose = false }) },
                    title = { Text("Hay una transferencia en curso", fontWeight = FontWeight.SemiBold) },
                    text = {
                        Text(
                            "Cerrar ahora cancela lo que se está pasando. Si era una " +
                                "subida, queda incompleto. ¿Cerrar igual?",
                            color = C.text2,
                        )
                    },
                    containerColor = C.surface,
                )
            }
            }
        }
    }
}

/**
 * Editable path bar plus breadcrumb for the current listing, with every navigation going through
 * state.listDir.
 */
@Composable
private fun FilesHeader(state: AppState, f: FilesState) {
    // El campo edita un estado propio.
    var typed by remember { mutableStateOf(f.path) }
    // Al navegar, el campo toma la ruta nueva.
    LaunchedEffect(f.path) { typed = f.path }

    // For example, a listed path "/home/ana" renders as "/", "home", "/", "ana", where "ana" is
    // highlighted as the current folder.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Breadcrumb: "/" y cada segmento son clicables (navegan a esa ruta).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                f.server.saved.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Mono("  :  ", C.faint, size = 13)
            // The breadcrumb prefers the path of the listing actually loaded and falls back to the
            // requested path while no listing exists.
            val cur = f.dir?.path ?: f.path
            // Empty segments are dropped, so "/srv//data/" yields ["srv", "data"] and the root
            // yields no segments.
            val segs = cur.split("/").filter { it.isNotEmpty() }
            // Solo son clicables las rutas dentro del acceso (f.root).
            Mono("/",
                C.text2,
                size = 13,
                modifier = if (FilesAccess.within("/", f.root)) Modifier.clickable { state.listDir("/") } else Modifier)
            // Each segment rebuilds its absolute prefix, e.g. index 1 of ["srv", "data"] gives
            // "/srv/data". A segment outside f.root stays plain text.
            segs.forEachIndexed { i, s ->
                val path = "/" + segs.take(i + 1).joinToString("/")
                Mono(s,
                    if (i == segs.lastIndex) C.text else C.text2,
                    size = 13,
                    modifier = if (FilesAccess.within(path, f.root)) Modifier.clickable { state.listDir(path) } else Modifier)
                // Separators go only between segments, never after the last one.
                if (i < segs.lastIndex) Mono("/", C.faint, size = 13)
            }
        }
        Text("Carpeta en el servidor", color = C.faint, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(C.surface)
                    .border(1.dp, C.border2, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // Enter and the "Ir" button both submit the raw typed text, and any path
                // normalization is left to listDir.
                Field(typed, { typed = it }, placeholder = "~", modifier = Modifier.fillMaxWidth(),
                    onEnter = { state.listDir(typed) })
            }
            Btn("Ir", { state.listDir(typed) })
        }
    }
}

/**
 * Action row that switches between two modes: with dropped files pending it offers uploading or
 * discarding them, and otherwise it offers a file picker only with write scope.
 */
@Composable
private fun FilesActions(state: AppState, window: Frame, f: FilesState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Dropped files take priority over the picker button, so both upload buttons never show
        // together.
        if (f.dropped.isNotEmpty()) {
            // Hay archivos soltados: subirlos a ESTA carpeta.
            Btn("Subir ${f.dropped.size} archivo${if (f.dropped.size == 1) "" else "s"} aquí",
                { state.upload(f.dropped) }, BtnKind.Primary, enabled = f.dir != null && f.progress == null)
            // Discarding only empties the pending list; nothing is sent.
            Btn("Descartar", { f.dropped = emptyList() })
        } else if (f.scope.write) {
            Btn("Subir…", {
                // Selector nativo de archivos.
                val fd = FileDialog(window, "Elegí archivos para subir", FileDialog.LOAD)
                fd.isMultipleMode = true
                fd.isVisible = true
                val files = fd.files.toList()
                // A cancelled dialog returns no files, and in that case upload is not called.
                if (files.isNotEmpty()) state.upload(files)
            }, BtnKind.Primary, enabled = f.dir != null && f.progress == null)
        }
        // Refresh relists f.path, the requested path, rather than the loaded listing's path.
        Btn("Actualizar", { state.listDir(f.path) })
        if (f.dropped.isNotEmpty()) {
            // The names are joined on one line, cut to a single line by maxLines.
            Text(f.dropped.joinToString(", ") { it.name }, color = C.muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * Scrollable listing of the loaded folder: a ".." row, then one row per entry. Folders navigate,
 * and files open a save dialog when the scope allows reading.
 */
@Composable
private fun FilesList(state: AppState, window: Frame, f: FilesState) {
    // Read once into a local so the null checks below apply to one consistent value.
    val dir = f.dir
    LazyColumn(Modifier.fillMaxSize()) {
        // The ".." row appears only for a loaded folder that is not already the access root, so
        // navigation cannot climb out of f.root this way.
        if (dir != null && !FilesAccess.atRoot(dir.path, f.root)) item {
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            // "/" has no parent, so the fallback keeps navigation at "/".
                            // For example, "/home/ana" gives "/home".
                            val parent = AgentStart.parent(dir.path) ?: "/"
                            state.listDir(parent)
                        }
                        .padding(vertical = 6.dp),
                ) {
                    Mono("📁 ..", C.text2, size = 13)
                }
            }
        // Cada fila se identifica por su nombre.
        val entries = dir?.entries.orEmpty()
        // LazyColumn keys must be unique, so two entries with the same name in one listing would
        // break the list.
        items(entries, key = { it.name }) { item ->
                val full = item.path.ifEmpty { AgentStart.child(dir!!.path, item.name) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Folder clicks navigate. File clicks without read scope do nothing.
                            if (item.isDir) {
                                state.listDir(full)
                            } else if (f.scope.read) {
                                val fd = FileDialog(window, "Guardar ${item.name}", FileDialog.SAVE)
                                fd.file = item.name
                                // This blocks until the save dialog closes. On cancel, file is
                                // null and no download starts.
                                fd.isVisible = true
                                // The chosen directory and file name form the local target; out
                                // stays null when the dialog was cancelled.
                                val out = fd.file?.let { File(fd.directory, it) }
                                if (out != null) state.download(full, out, false)
                            }
                        }
                        .padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Mono("${if (item.isDir) "📁" else "📄"} ${item.name}", C.text)
                    // Folders show no size; files show it through human.
                    Text(
                        if (item.isDir) "" else human(item.size),
                        color = C.faint,
                        fontSize = 11.sp,
                    )
                }
            // Divisor entre filas.
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.border))
        }
    }
}
