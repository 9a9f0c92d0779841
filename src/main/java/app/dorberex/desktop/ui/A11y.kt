/*
 * Holds accessibility flags as Compose state, so composables that read them recompose when they
 * change. On macOS, load seeds them from the system universal access settings; on other systems
 * they keep their current values.
 */
package app.dorberex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object A11y {
    var reduceMotion by mutableStateOf(false)
    var systemReduceMotion: Boolean = false

    var increaseContrast by mutableStateOf(false)

    fun load() {
        if (!System.getProperty("os.name").lowercase().contains("mac")) return
        systemReduceMotion = readBoolean("reduceMotion")
        // The OR keeps a reduceMotion that was already on, so the system setting can turn it on
        // here but never turn it off.
        reduceMotion = reduceMotion || systemReduceMotion
        increaseContrast = readBoolean("increaseContrast")
    }

    /** Reads a macOS universal access setting; anything but "1", or any failure, is false. */
    private fun readBoolean(key: String): Boolean =
        runCatching {
            val process = ProcessBuilder("defaults", "read", "com.apple.universalaccess", key)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            output == "1"
        }.getOrDefault(false)
}
