package app.dorberex.desktop

import kotlinx.serialization.Serializable

/**
 * The Front window's remembered choices: the chosen port and whether the
 * phone frame is on.
 */
@Serializable
data class FrontSaved(
    val port: Int? = null,
    /** Whether the phone frame is shown. */
    val phone: Boolean = false,
)
