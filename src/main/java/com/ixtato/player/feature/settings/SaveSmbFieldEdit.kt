package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.SmbConfig
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/** Persist edits to the SMB config made through a field. */
internal class SaveSmbFieldEdit(
    private val cur: AtomicReference<SmbConfig?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Saves whatever the reference holds when invoked, so later field edits are included; a null
     * value throws.
     */
    override suspend fun invoke(scope: CoroutineScope) { Graph.smb.save(cur.get()!!) }
}
