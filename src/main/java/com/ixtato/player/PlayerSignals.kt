package com.ixtato.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import com.ixtato.player.data.Reminder

/**
 * Process-wide player state shared between [LivePlayer] and the app shell.
 */
object PlayerSignals {
    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var active by mutableStateOf(false)

    /** Whether the app is currently in the foreground. */
    @Volatile
    var appForeground: Boolean = true

    /**
     * Key handler of the player that is currently composed, or null when no player is composed.
     */
    var playerKeys: ((KeyEvent) -> Boolean)? = null

    /** What is actually playing. */
    data class Watching(val streamId: Long, val src: String?, val isLive: Boolean)

    /** On-screen VOD surfaces register what they play here, keyed by mode token. */
    private val vodRegistry = mutableStateMapOf<String, Watching>()

    /**
     * Registering under an existing token replaces that surface's entry rather than adding a
     * second.
     */
    fun registerVod(token: String, w: Watching) { vodRegistry[token] = w }
    fun unregisterVod(token: String) { vodRegistry.remove(token) }

    /**
     * Resolve what is playing now: the global player first when it is active and has a valid
     * stream id, otherwise the first registered VOD surface.
     */
    fun watching(): Watching? {
        val ref = LivePlayer.currentRef
        // Only a controller that reports itself active counts; a leftover ref from a stopped
        // player does not.
        val live = ref != null && (LivePlayer.controller?.isActiveSnapshot() == true)
        if (live) {
            // A key with no ':' is parsed whole; an unparsable or non-positive id falls through to
            // the VOD registry instead of reporting stream 0.
            val id = ref.key.substringAfter(':').toLongOrNull() ?: 0L
            if (id > 0) return Watching(id, ref.src, true)
        }
        // With several surfaces registered, which one wins follows the map's iteration order, not
        // recency.
        return vodRegistry.values.firstOrNull()
    }

    /** Pending messages:
     *  - [kickedMsg]        this device was logged out
     *  - [adminMsg]         message from the operator
     *  - [reminderAlert]    a reminder that fired */
    var kickedMsg by mutableStateOf<String?>(null)
    var adminMsg by mutableStateOf<String?>(null)
    var reminderAlert by mutableStateOf<Reminder?>(null)
}
