package app.dorberex.protocol

/** Qué tanto soporta este Mac al Secure Enclave. */
enum class SeSupport { Ready, NoSecureEnclave, NoLibrary, NotMac }
