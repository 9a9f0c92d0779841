/*
 * Builds one lazy-list row per remote entry, showing an icon prefix and the name; clicking a
 * directory row calls state.listDir, and a file row shows its formatted size and a button whose
 * save-dialog choice goes to state.download, disabled while f.progress holds a value.
 */
package app.dorberex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.ui.Btn
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

// Flat list of remote entries: dirs navigate (listDir of the joined path),
// files download (native FileDialog → state.download).
internal fun LazyListScope.filesListItems(
    entries: List<RemoteEntry>,
    state: AppState,
    dir: RemoteDir?,
    window: Frame,
    f: FilesState
) {
    items(entries) { e ->
        Row(
            Modifier.fillMaxWidth().let {
                if (e.type == "dir") it.clickable {
                    // Requires dir to be non-null when a dir row is clicked; trimming trailing
                    // slashes avoids doubling them, so "/srv/" plus "logs" gives "/srv/logs" and
                    // root "/" gives "/logs".
                    state.listDir(dir!!.path.trimEnd('/') + "/" + e.name)
                } else it
            }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Mono(
                (if (e.type == "dir") "\ud83d\udcc1 " else "\ud83d\udcc4 ") + e.name,
                C.text,
                13,
                Modifier.weight(1f)
            )
            // Entries of any other type show only the name, with no click or button.
            if (e.type == "file") {
                Mono(human(e.size), size = 12)
                Btn(
                    "Bajar",
                    {
                        val dialog = FileDialog(window, "Guardar ${e.name}", FileDialog.SAVE).apply {
                            file = e.name
                            // A modal FileDialog blocks here until closed, so the next line reads
                            // the user's choice.
                            isVisible = true
                        }
                        val name = dialog.file
                        // A null file means the dialog was cancelled, so nothing downloads.
                        if (name != null) {
                            state.download(e, File(dialog.directory, name))
                        }
                    },
                    enabled = f.progress == null,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
    }
}
