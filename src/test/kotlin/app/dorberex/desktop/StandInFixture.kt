package app.dorberex.desktop

import app.dorberex.protocol.PairingCode
import app.dorberex.protocol.b64u
import app.dorberex.stub.Hub
import app.dorberex.stub.INSTALL
import app.dorberex.stub.Server
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

/** The stand-in hub with its servers, started in this JVM on a free loopback port. */
class StandInFixture(vararg names: String = arrayOf("demo"), val root: File = Files.createTempDirectory("stub-root").toFile()) {
    val hub = Hub(0)
    val servers: List<Server> = names.map { name ->
        Server(name, Files.createTempDirectory("stub-keys").toFile(), root).also { s ->
            INSTALL.forEach { it(s) }
            hub.servers[s.id] = s
        }
    }

    init { thread(isDaemon = true) { hub.run() } }

    fun code(i: Int = 0): String =
        PairingCode("localhost:${hub.port}", servers[i].id, b64u(servers[i].key.publicKey), servers[i].name).encode()
}

/** Points the app's home (Store's folder) at a fresh temporary one; call before touching Store or AppState. */
fun freshHome(): File = Files.createTempDirectory("home").toFile().also { System.setProperty("user.home", it.path) }

/** Waits until [ok] holds, polling; fails after [ms]. */
fun waitFor(ms: Long = 15_000, what: String = "condition", ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** Runs [f] on the UI thread, where AppState's own coroutines run. */
fun <T> onUi(f: () -> T): T = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.Main) { f() }

/** Pairs the stand-in's server [i] into [state] through its code and waits until it is online and listed once
 *  (sessions put in by a test after that are not replaced by the first listing). */
fun StandInFixture.pairOnline(state: AppState, i: Int = 0): ServerState {
    check(onUi { state.pair(code(i)) } == null)
    return state.servers.first { it.saved.agentId == servers[i].id }.also { s -> waitFor(what = "${s.saved.name} en línea") { s.online && s.loadedOnce } }
}
