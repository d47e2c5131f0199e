/*
 * Switches the enabled flag of the saved SMB config from the recordings toggle, saving before it
 * asks for the section rebuild.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.SmbConfig
import kotlinx.coroutines.CoroutineScope

/** Toggle SMB-source on/off, save it, then rebuild the section. */
internal class SetSmbEnabled(
    private val smb: SmbConfig,
    private val on: Boolean,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The captured config is copied with only enabled changed, so other fields keep their
        // captured values.
        val next = smb.copy(enabled = on)
        Graph.smb.save(next)
        rebuild()
    }
}
