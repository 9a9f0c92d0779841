/*
 * Checks the text helpers used by the request sheet and the lists. permissionBlock cuts the
 * permission box out of terminal lines. unboxed, permissionCommand and optionGlosses then read
 * that box. permissionHeadline and permissionObject word hook prompts. Further checks cover
 * plural, canAct, and the status words of Hijos, EncargoMapa, Manage and Encargo.
 */
package app.dorberex.protocol

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The permission box the request sheet reads from the terminal, who may act, and the words the lists show. */
class TextTest {
    /**
     * A prompt line sits above the box and a blank line below it, and options 2 and 3 each wrap
     * onto a second row.
     */
    private val framed = listOf(
        "> corré los tests",
        "╭────────────────────────────────────────────────────╮",
        "│ Bash command                                       │",
        "│                                                    │",
        "│   npm test -- --watch=false                        │",
        "│                                                    │",
        "│ Do you want to proceed?                            │",
        "│ ❯ 1. Yes                                           │",
        "│   2. Yes, and don't ask again for npm test commands │",
        "│      in /home/ana/app                              │",
        "│   3. No, and tell Claude what to do differently    │",
        "│      (esc)                                         │",
        "╰────────────────────────────────────────────────────╯",
        "",
    )

    @Test
    fun permissionBoxFramedOrRuled() {
        // subList(1, 13) runs from the top border to the bottom border inclusive, leaving out the
        // prompt line and the trailing blank.
        assertEquals(framed.subList(1, 13), permissionBlock(framed))
        // The ruled form has a rule line but no side borders.
        val ruled = listOf("● Voy a editar", "────────────────────────", " Edit file", " src/a.kt", "",
            " Do you want to make this edit?", " ❯ 1. Yes", "   2. No", "", "")
        // subList(1, 8) runs from the rule to "2. No". It keeps the inner blank line and drops the
        // two blanks at the end.
        assertEquals(ruled.subList(1, 8), permissionBlock(ruled))
        // Plain shell output with neither frame nor rule gives null.
        assertNull(permissionBlock(listOf("$ ls", "a b")))
    }

    @Test
    fun unboxedCommandAndGlosses() {
        // unboxed strips the frame, so the first row is the box title.
        val rows = unboxed(permissionBlock(framed)!!)
        assertEquals("Bash command", rows.first())
        // Only the indented command row is returned, trimmed of its padding.
        assertEquals(listOf("npm test -- --watch=false"), permissionCommand(permissionBlock(framed)!!))
        // If unboxed keeps the blank rows, keys 5, 7 and 9 are the last rows of options 1, 2 and
        // 3. The gloss for option 2 takes in the path from its wrapped row.
        assertEquals(
            mapOf(
                5 to "Sí, solo esta vez",
                7 to "Sí, y no vuelve a preguntar por los comandos `npm test` en /home/ana/app",
                9 to "No, y le decís a Claude qué hacer distinto",
            ),
            optionGlosses(rows),
        )
    }

    @Test
    fun headlineAndObjectFromHookPrompt() {
        // The tool named in the hook prompt picks the wording. An mcp__db__query tool reads as
        // "query de db", and a prompt that names no tool gives null.
        assertEquals("Quiere correr un comando", permissionHeadline("Claude needs your permission to use Bash"))
        assertEquals("el cambio", permissionObject("Claude needs your permission to use Write"))
        assertEquals("Quiere usar query de db", permissionHeadline("Claude needs your permission to use mcp__db__query"))
        assertNull(permissionHeadline("Claude is waiting for your input"))
    }

    @Test
    fun pluralAndCanAct() {
        assertEquals("1 sesión", plural(1, "sesión", "sesiones"))
        assertEquals("0 sesiones", plural(0, "sesión", "sesiones"))
        // "outside" with no share info cannot act. Under tmux the owner can act, and anyone else
        // only with access "use", not "view".
        assertFalse(canAct("outside", null, "me"))
        assertTrue(canAct("tmux", ShareInfo(owner = "me", access = null), "me"))
        assertTrue(canAct("tmux", ShareInfo(owner = "bea", access = "use"), "me"))
        assertFalse(canAct("tmux", ShareInfo(owner = "bea", access = "view"), "me"))
    }

    @Test
    fun statusWords() {
        val now = 10_000_000L
        // The child that failed 31 minutes before now is left out of both the title count and the
        // lines. When such a child is the only one, the view is null.
        val v = assertNotNull(Hijos.view(listOf(Hijo("explore", "running", now - 5_000), Hijo("test", "done", now - 60_000),
            Hijo("old", "failed", now - 31 * 60_000)), now))
        assertEquals("2 hijos · 1 trabajando", v.title)
        assertEquals(listOf("trabajando", "terminó"), v.lines.map { it.word })
        assertNull(Hijos.view(listOf(Hijo("old", "done", now - 31 * 60_000)), now))
        assertEquals("respondió" to "fin", EncargoMapa.estado("answered"))
        assertEquals("pide permiso" to "permiso", EncargoMapa.estado("permission"))
        assertNotNull(Manage.archiveBlocked("claude", "permission"))
        assertNull(Manage.archiveBlocked("claude", "waiting"))
        // The "timeout" code alone picks the message; the empty message text plays no part.
        assertEquals("el servidor no contestó a tiempo", Manage.errorText(RpcException("", "timeout")))
        assertTrue(Manage.isUnknownMethod(RpcException("unknown method: agents.status")))
        // The request card reads these keys with `!!`.
        for (k in listOf("boton", "botonAyuda", "enviadoApp", "trabajando", "dato", "apagar", "sinSubir", "autoriza",
            "recibir", "capInfo", "sinInicio")) assertNotNull(Encargo.texto(k, mapOf("origen" to "claude", "destino" to "codex")), k)
        // The destino value fills the button label.
        assertEquals("Que lo revise Codex", Encargo.texto("boton", mapOf("destino" to "codex")))
    }
}
