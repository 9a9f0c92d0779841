package app.dorberex.desktop

import kotlinx.serialization.Serializable

/** Plaintext form of a desktop's identity keys. */
@Serializable
data class SavedKeys(
    val signSeed: String,
    val signPublic: String,
    val noisePrivate: String,
)
