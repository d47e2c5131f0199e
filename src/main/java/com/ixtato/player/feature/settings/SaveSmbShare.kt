/*
 * Suspend action that saves the SMB config held in a shared atomic reference.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.SmbConfig
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/** Persist the current SMB config. */
internal class SaveSmbShare(
    private val cur: AtomicReference<SmbConfig?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The reference is read when invoked, so later updates are saved; if it holds null, !! throws.
     */
    override suspend fun invoke(scope: CoroutineScope) { Graph.smb.save(cur.get()!!) }
}
