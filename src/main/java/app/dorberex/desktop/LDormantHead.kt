package app.dorberex.desktop

/** Cabecera de un grupo de dormidas: [n] cuántas tiene y [open] si
 * está desplegado. */
internal data class LDormantHead(
    override val key: String,
    val n: Int,
    val open: Boolean,
) : LItem
