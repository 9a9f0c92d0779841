package app.dorberex.desktop

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The Files window lists and navigates the stand-in's folder, uploads (resumed, overwrite on conflict, dropped) and downloads. */
class FilesTest {
    /**
     * The companion initializes in declaration order, so freshHome runs before the AppState is
     * built and pairing happens once for all tests.
     */
    companion object {
        init { freshHome() }
        val hub = StandInFixture("demo")
        val st = AppState()
        val agent = hub.pairOnline(st).saved.agentId
        val local: File = Files.createTempDirectory("local").toFile()
    }

    /** Opens the Files window on [dir] and waits for its listing. */
    private fun open(dir: File?): FilesState {
        onUi { st.openFiles(agent, dir?.path) }
        // The wait compares against the canonical path, so a listing that still shows an earlier
        // folder does not count.
        return st.files!!.also { f -> waitFor(what = "lista") { f.dir?.path == (dir ?: hub.root).canonicalPath } }
    }

    private fun bytes(n: Int) = Random.nextBytes(n)

    @Test
    fun listsTheRootAndASubFolder() {
        File(hub.root, "sub").mkdir()
        File(hub.root, "sub/b.txt").writeText("bb")
        File(hub.root, "a.txt").writeText("a")
        val f = open(null)
        assertTrue(f.dir!!.entries.any { it.name == "sub" && it.isDir } && f.dir!!.entries.any { it.name == "a.txt" && !it.isDir })
        onUi { st.listDir(f.dir!!.path + "/sub") }
        waitFor(what = "sub") { f.path.endsWith("/sub") }
        assertEquals(listOf(RemoteEntry("b.txt", "file", 2)), f.dir!!.entries)
    }

    @Test
    fun uploadResumesAsksBeforeOverwritingAndTakesDroppedFiles() {
        val dir = File(hub.root, "up").apply { mkdir() }
        val f = open(dir)
        val file = File(local, "big.bin").apply { writeBytes(bytes(1_300_000)) }
        val target = File(dir, file.name)
        // A part left by a cut upload, named as the stand-in keeps it: the upload goes on from its end.
        fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        // The part's name carries the first 24 hex characters of a SHA-256 over "target
        // path|size|content hash"; here the part holds the first 700_000 of the 1_300_000 bytes,
        // so the upload should send only the rest.
        val id = hex("${target.path}|${file.length()}|${hex(file.readBytes())}".toByteArray()).take(24)
        File(dir, ".big.bin.$id.dorberex-upload").writeBytes(file.readBytes().copyOf(700_000))
        onUi { st.upload(listOf(file)) }
        waitFor(what = "subido") { f.progress == null && f.dir?.entries?.any { it.name == file.name } == true }
        assertEquals("✓ 1 archivo subido", f.note)
        assertContentEquals(file.readBytes(), target.readBytes())
        assertEquals(listOf(file.name), dir.list()!!.toList()) // the part went into it

        // Ten more bytes make the local file differ from the uploaded copy, so the next plain
        // upload of big.bin collides.
        file.appendBytes(bytes(10))
        val other = File(local, "otro.txt").apply { writeText("otro\n") }
        onUi { st.upload(listOf(file, other)) }
        // The conflict is set during the upload call itself, while the file that does not collide
        // goes ahead.
        assertEquals(file, f.conflict)
        waitFor(what = "el que no choca, subido") { f.progress == null && f.dir?.entries?.any { it.name == other.name } == true }
        assertEquals("otro\n", File(dir, other.name).readText())
        onUi { st.upload(listOf(file), overwrite = true) }
        waitFor(what = "pisado") { f.progress == null && target.length() == file.length() }
        assertContentEquals(file.readBytes(), target.readBytes())
        assertEquals(null, f.conflict)
        onUi { st.upload(listOf(file, other)) }
        onUi { f.conflict = null } // "Dejarlo" asks about the next one
        assertEquals(listOf(other), f.conflicts)

        val dropped = File(local, "soltado.txt").apply { writeText("soltado\n") }
        // Dropping only queues the files in f.dropped; nothing is sent until upload is called with
        // that list.
        onUi { st.dropFiles(listOf(dropped)) }
        assertEquals(listOf(dropped), f.dropped)
        onUi { st.upload(f.dropped) }
        waitFor(what = "soltado subido") { f.dropped.isEmpty() && f.progress == null }
        assertEquals("soltado\n", File(dir, dropped.name).readText())
    }

    @Test
    fun downloadBringsTheSameBytes() {
        val dir = File(hub.root, "down").apply { mkdir() }
        val data = bytes(1_200_000).also { File(dir, "d.bin").writeBytes(it) }
        val f = open(dir)
        val to = File(local, "bajado.bin")
        onUi { st.download(f.dir!!.entries.single(), to) }
        waitFor(what = "bajado") { f.note == "✓ bajado en ${to.path}" && f.progress == null }
        assertContentEquals(data, to.readBytes())
        // Only one local name contains "bajado", so the download leaves no second file beside its
        // target.
        assertEquals(listOf(to.name), local.list()!!.filter { it.contains("bajado") })
    }
}
