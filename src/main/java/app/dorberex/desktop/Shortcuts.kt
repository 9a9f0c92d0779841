package app.dorberex.desktop

/** Extra chords that map to an action besides the catalogued ones. */
val SYNONYMS: Map<Chord, Action> = mapOf(
    Chord("[", meta = true, shift = true) to Action.PrevTab,
    Chord("]", meta = true, shift = true) to Action.NextTab,
    Chord("F", meta = true) to Action.Search,
)

/**
 * Minimum time a card must have been armed before ↵ or ⌫ can permit or reject it.
 */
const val ARM_MS = 400L

/** Actions that stay live while the terminal holds focus; every other
 *  ⌘-chord resolves to nothing there. */
val TERMINAL_SAFE: Set<Action> = setOf(
    Action.Palette,
    Action.ReadRequest,
    Action.Now, Action.Next, Action.Prev,
    Action.Back, Action.Forward, Action.PrevTab, Action.NextTab, Action.GoRequest,
    Action.FocusSidebar, Action.FocusList, Action.FocusContent,
    Action.Search,
    Action.NewShell,
    Action.StartAgent,
    Action.CloseTab,
    Action.HideWindow,
    Action.ToggleMode, Action.Files,
    Action.FontUp, Action.FontDown, Action.FontReset,
    Action.UiBigger, Action.UiSmaller, Action.UiReset,
    Action.ToggleSidebar, Action.ToggleList,
    Action.Shortcuts,
)

/** Parses a chord written with modifier glyphs (⌘⌃⌥⇧) followed by a key;
 *  key glyphs map to their names, anything else is upper-cased. */
fun parseChord(s: String): Chord {
    // Modifier glyphs may appear anywhere and in any order, and repeats are harmless: "⇧⌘[" gives
    // Chord("[", meta, shift).
    var meta = false
    var ctrl = false
    var alt = false
    var shift = false
    val rest = StringBuilder()
    for (ch in s) {
        when (ch) {
            '\u21e7' -> shift = true
            '\u2303' -> ctrl = true
            '\u2318' -> meta = true
            '\u2325' -> alt = true
            else -> rest.append(ch)
        }
    }
    // Glyph keys keep mixed-case names such as "Enter". Typed keys are upper-cased, so "f" and "F"
    // parse to the same chord.
    val key = when (val k = rest.toString()) {
        "\u2190" -> "Left"
        "\u2191" -> "Up"
        "\u2192" -> "Right"
        "\u2193" -> "Down"
        "\u21a9" -> "Enter"
        "\u21e5" -> "Tab"
        "\u232b" -> "Backspace"
        "\u238b" -> "Escape"
        else -> k.uppercase()
    }
    return Chord(key, meta, ctrl, alt, shift)
}

/** Resolve a chord in a region. `null` = no action for it. */
fun resolve(c: Chord, region: Region, snap: Snap): Action? {
    // A chord without ⌘ never resolves, and that includes ↵ and ⌫.
    if (!c.meta) return null
    // ⌥↵ opens in background from the list or palette; ⌘↵ permits a
    // pending permission card once the card has been armed long enough.
    if (c.key == "ENTER" || c.key == "Enter") {
        if (c.alt && !c.shift) return when (region) {
            Region.List, Region.Palette -> Action.OpenBackground
            else -> null
        }
        // A held key's repeats never decide, a second decision never starts while one is in
        // flight, and a card decides only once it has been armed (since) for at least ARM_MS.
        if (c.repeat || snap.acting || snap.since < ARM_MS) return null
        return when (region) {
            // A tomb card takes no decision, even when its status is Permission.
            Region.Now -> if (snap.nowCard == Status.Permission && !snap.nowCardTomb) Action.Permit else null
            Region.Strip -> if (snap.strip == Status.Permission) Action.Permit else null
            Region.Messages -> if (snap.strip == Status.Permission) Action.Permit else null
            else -> null
        }
    }
    // ⌫ rejects under the same conditions as ↵ permits.
    if (c.key == "Backspace") {
        if (c.repeat || snap.acting || snap.since < ARM_MS) return null
        return when (region) {
            Region.Now -> if (snap.nowCard == Status.Permission && !snap.nowCardTomb) Action.Reject else null
            Region.Strip -> if (snap.strip == Status.Permission) Action.Reject else null
            Region.Messages -> if (snap.strip == Status.Permission) Action.Reject else null
            else -> null
        }
    }
    // A catalogued chord matches when every modifier agrees; otherwise fall
    // back to the synonyms, where ⌘F is left to the terminal's own search.
    val hit = Action.chords.entries.firstOrNull { (_, ch) ->
        ch.key == c.key && ch.meta == c.meta && ch.ctrl == c.ctrl && ch.alt == c.alt && ch.shift == c.shift
    }?.key ?: SYNONYMS[c.copy(repeat = false)]?.takeIf {
        !(it == Action.Search && region == Region.Terminal)
    }

    // In the terminal, anything outside TERMINAL_SAFE resolves to nothing.
    if (region == Region.Terminal && (hit == null || hit !in TERMINAL_SAFE)) return null

    return when (hit) {
        null -> null

        // These would steal keystrokes from a focused text field.
        Action.Reply, Action.Interrupt, Action.ReadRequest, Action.Rename, Action.Archive ->
            if (region == Region.Field) null else hit

        else -> hit
    }
}

/** ⌘1..⌘9 → tab number, null = not a tab chord. */
fun tabNumber(c: Chord): Int? =
    if (c.meta && !c.ctrl && !c.alt && !c.shift && c.key.length == 1 && c.key[0] in '1'..'9')
        /**
         * Char minus Char gives an Int, so '3' becomes 3.
         */
        c.key[0] - '0' else null
