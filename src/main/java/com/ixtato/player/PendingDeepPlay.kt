package com.ixtato.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A "play this now" request keyed by a media key, parked until the UI can act on it.
 *
 * Snapshot-state so the UI observing [key] reacts when it flips non-null.
 */
object PendingDeepPlay {
    /**
     * Null means nothing is waiting; whoever acts on the request sets it back to null.
     */
    var key by mutableStateOf<String?>(null)
}
