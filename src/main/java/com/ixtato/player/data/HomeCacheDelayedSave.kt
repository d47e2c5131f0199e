/*
 * Persists a home snapshot to disk after a short delay. It combines the snapshot's key, pid,
 * layout and lightened rows with the current hero picks, Graph.scoped(pid) and Graph.hideAdult,
 * encodes the record with netJson, and swaps it into place through a temporary file.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.netJson

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits 1.5 s, then writes the snapshot; errors are swallowed.
 */
internal class HomeCacheDelayedSave(private val snap: HomeSnap) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A cancellation during this delay throws before runCatching is reached, so nothing is
        // written.
        delay(1500)
        runCatching {
            // lastIndex is computed from this same picks list, so the stored index always refers
            // to the stored picks.
            val picks = HomeHero.cachedPicks(snap.pid)
            val disk = HomeCache.Disk(snap.key, snap.pid, Graph.scoped(snap.pid), Graph.hideAdult, System.currentTimeMillis(),
                snap.layout, snap.rows.map(HomeCache::light), picks, HomeHero.lastIndex(snap.pid, picks))
            val out = HomeCache.file()
            out.parentFile?.mkdirs()
            // атомарно, через временный файл: иначе обрыв посреди записи оставил бы битый last.json
            val tmp = File(out.parentFile, "last.json.tmp")
            tmp.writeText(netJson.encodeToString(HomeCache.Disk.serializer(), disk))
            // If rename fails with the target present, delete it and retry once.
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
        }
    }
}
