package app.dorberex.desktop

import app.dorberex.protocol.Channel

/**
 * Marks [s] offline with [reason], but only if [ch] is still its active channel.
 */
internal fun connectNowOffline(appState: AppState, s: ServerState, ch: Channel, reason: String) {
    // Identity check, so a late failure from a replaced channel leaves the server's state alone.
    if (s.channel === ch) appState.offline(s, reason)
}
