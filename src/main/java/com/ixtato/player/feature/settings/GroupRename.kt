package com.ixtato.player.feature.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Pending group rename request, held as observable state. */
object GroupRename {
    /** (groupId, current name, on-committed-new-name). null = closed. */
    var pending by mutableStateOf<Triple<String, String, (String) -> Unit>?>(null)
    /**
     * Replaces any pending request, so an earlier unsaved rename and its callback are dropped.
     */
    fun request(id: String, current: String, onSave: (String) -> Unit) { pending = Triple(id, current, onSave) }
}
