package app.dorberex.desktop

import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Dialog
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.util.Collections
import java.util.HashSet

/**
 * macOS native web view client. Loads libDorberexWebView.dylib; when it is absent or
 * its version does not match, available=false.
 */
object NativeWebView {
    const val VERSION = 2

    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    // Native bridge functions, bound by name through JNA.
    private interface Lib : Library {
        fun dorberex_web_version(): Int
        fun dorberex_web_create(windowHandle: Long, title: String, url: String, store: String): Int
        fun dorberex_web_pin(child: Long, parent: Long, on: Int)
        fun dorberex_web_set_frame(id: Int, x: Double, y: Double, w: Double, h: Double)
        fun dorberex_web_load(id: Int, url: String): Int
        fun dorberex_web_reload(id: Int)
        fun dorberex_web_set_hidden(id: Int, hidden: Int)
        fun dorberex_web_snapshot(id: Int, cb: SnapshotCallback)
        fun dorberex_web_destroy(id: Int)
    }

    fun interface SnapshotCallback : Callback {
        fun invoke(data: Pointer?, len: Long)
    }

    /**
     * Resolved once on first use. DORBEREX_WEB_LIB overrides the bundled resources dir, and any
     * failure along the way, including a version mismatch, leaves the library null for the rest of
     * the run.
     */
    private val lib: Lib? by lazy {
        if (!isMac) return@lazy null
        val f = System.getenv("DORBEREX_WEB_LIB")?.let { File(it) }
            ?: System.getProperty("compose.application.resources.dir")?.let { File(it, "libDorberexWebView.dylib") }
            ?: return@lazy null
        if (!f.exists()) return@lazy null
        val l = runCatching { Native.load(f.absolutePath, Lib::class.java, mapOf("string-encoding" to "UTF-8")) }
            .getOrElse { return@lazy null }
        // Accept only an exact version match; anything else leaves the library unavailable.
        val ver = runCatching { l.dorberex_web_version() }.getOrNull()
        if (ver != VERSION) return@lazy null
        l
    }

    // Keeps in-flight snapshot callbacks strongly reachable until they fire.
    private val pending: MutableSet<SnapshotCallback> = Collections.synchronizedSet(HashSet())

    val available: Boolean get() = lib != null

    /**
     * Windows that are neither ComposeWindow nor ComposeDialog get handle 0.
     */
    private fun handleOf(window: Window): Long = runCatching {
        when (window) {
            is ComposeWindow -> window.windowHandle
            is ComposeDialog -> window.windowHandle
            else -> 0L
        }
    }.getOrDefault(0L)

    fun create(window: Window, url: String, store: String): Int {
        val l = lib ?: return 0
        // Ids above zero are live views. 0 means no view was created, so every other call ignores
        // it.
        if (FrontUrl.parse(url) == null) return 0
        return runCatching {
            l.dorberex_web_create(handleOf(window), (window as? Frame)?.title ?: (window.let { (it as? Dialog)?.title } ?: ""), url, store)
        }.getOrDefault(0)
    }

    fun pin(child: Window, parent: Window, on: Boolean) {
        runCatching { lib?.dorberex_web_pin(handleOf(child), handleOf(parent), if (on) 1 else 0) }
    }

    fun setFrame(id: Int, r: FrontGeometry.Rect) {
        if (id > 0) runCatching { lib?.dorberex_web_set_frame(id, r.x, r.y, r.w, r.h) }
    }

    /** @return true when the native side accepted the load. */
    fun load(id: Int, url: String): Boolean {
        if (id <= 0) return false
        // Only a native result of exactly 1 counts as accepted. A missing library compares null to
        // 1 and yields false.
        return runCatching { lib?.dorberex_web_load(id, url) == 1 }.getOrDefault(false)
    }

    fun reload(id: Int) { if (id > 0) runCatching { lib?.dorberex_web_reload(id) } }

    fun setHidden(id: Int, hidden: Boolean) {
        if (id > 0) runCatching { lib?.dorberex_web_set_hidden(id, if (hidden) 1 else 0) }
    }

    fun destroy(id: Int) { if (id > 0) runCatching { lib?.dorberex_web_destroy(id) } }

    fun snapshot(id: Int, done: (ByteArray?) -> Unit) {
        val l = lib
        if (l == null || id <= 0) { done(null); return }
        // lateinit lets the callback refer to itself so it can remove its own entry from pending.
        lateinit var cb: SnapshotCallback
        cb = SnapshotCallback { data, len ->
            val bytes = if (data != null && len > 0) data.getByteArray(0, len.toInt()) else null
            pending.remove(cb)
            EventQueue.invokeLater { done(bytes) } // deliver on the EDT
        }
        // Registered before the native call so the callback is reachable and present in pending
        // even if it fires before dorberex_web_snapshot returns.
        pending.add(cb)
        // On a thrown call, done runs directly on the caller's thread rather than through
        // invokeLater.
        runCatching { l.dorberex_web_snapshot(id, cb) }.onFailure { pending.remove(cb); done(null) }
    }
}
