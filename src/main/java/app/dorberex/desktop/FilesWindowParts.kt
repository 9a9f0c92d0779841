/*
 * Holds two swappable composable slots for the cut-transfer prompt: a semibold heading and a body
 * line drawn in C.text3, both built from margin-trimmed raw strings.
 */
package app.dorberex.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object FilesWindowParts {
  @JvmField
  var cutTransferTitle: @Composable (() -> Unit) = @Composable {
    Text(
      text = """
        |¿Cortar la transferencia?
      """.trimMargin(),
      fontWeight = FontWeight.SemiBold,
      )
  }

  @JvmField
  var cutTransferText: @Composable (() -> Unit) = @Composable {
    Text(
      text = """
        |Hay un archivo pasando. Si cerrás, se corta (una subida se retoma la próxima vez).
      """.trimMargin(),
      color = C.text3,
      )
  }
}
