/*
 * Exception with a message and two flags, canceled and invalidKey, both false by default.
 */
package app.dorberex.protocol

class SeException(
    message: String,
    val canceled: Boolean = false,
    val invalidKey: Boolean = false,
) : Exception(message)
