package app.dorberex.desktop

/**
 * Where the Front pane is shown, stored under its [pref] name.
 */
enum class FrontHostKind(val pref: String) {
    /** A separate window beside the terminal. */
    Side("side"),

    /** Embedded in the host next to the terminal. */
    Embedded("embedded");

    companion object {
        /** Picks the kind named by [env] (trimmed, case-insensitive), else the one
         *  named by the stored [pref], else [Side]. */
        fun resolve(
            env: String?, pref: String?,
        ): FrontHostKind {
            // A blank or unknown env value falls through to the stored pref instead of failing.
            env?.trim()?.lowercase()?.let { v ->
                entries.firstOrNull { it.pref == v }?.let { return it }
            }
            // The stored pref must match exactly; unlike env, it is neither trimmed nor
            // lowercased.
            pref?.let { p -> entries.firstOrNull { k -> k.pref == p } }
                ?.let { return it }
            return Side
        }

        /** [Embedded] whenever the pane [fills] its host, otherwise [chosen]. */
        fun effective(
            chosen: FrontHostKind,
            fills: Boolean,
        ): FrontHostKind = if (fills) Embedded else chosen
    }
}
