package com.ixtato.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A pending device-activation offer: the host to connect to and the code to use.
 */
object PendingActivation {
    /** Snapshot-state so the UI reacts if one arrives while it's already showing. */
    var host by mutableStateOf<String?>(null)
    /**
     * The code is tracked the same way, so a UI reading both sees a new pair on the next
     * recomposition.
     */
    var code by mutableStateOf<String?>(null)

    /**
     * Clears both together, so a host is never left paired with a stale code.
     */
    fun clear() { host = null; code = null }
}
