/*
 * Keeps per-profile resume positions in a Preferences DataStore, storing each profile's map from
 * item key to Progress as one JSON string under its own key. Reads decode that string, and writes
 * run inside DataStore edit so each read-modify-encode of the whole map happens as one
 * transaction. save and markFinished keep only the 100 entries with the newest at; every mutation
 * except replace calls AppStateSync.touch once the edit has finished.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * One DataStore file is shared by all profiles; declaring the delegate at top level keeps a single
 * instance per process.
 */
internal val Context.progressStore by preferencesDataStore("ixtato_progress")

/** Resume-position store. Keyed by item; finished items are remembered. */
class WatchProgress(private val context: Context) {
    private val type = PROGRESS
    internal fun key(pid: String) = stringPreferencesKey("progress_$pid")

    // A missing key (null) yields an empty map, so a profile with no history reads as empty.
    internal fun read(json: String?): Map<String, Progress> =
        json?.let { netJson.decodeFromString(type, it) } ?: emptyMap()

    fun all(pid: String): Flow<Map<String, Progress>> =
        context.progressStore.data.map { prefs -> read(prefs[key(pid)]) }

    suspend fun get(pid: String, k: String): Progress? = all(pid).first()[k]

    fun recent(pid: String): Flow<List<Pair<String, Progress>>> =
        all(pid).map { map ->
            map.filterValues { !it.finished }.entries
                .sortedByDescending { it.value.at }.take(20).map { it.key to it.value }
        }

    suspend fun save(pid: String, k: String, positionMs: Long, durationMs: Long) {
        // A zero or negative position or duration is ignored, so nothing is written and no sync is
        // triggered.
        if (durationMs <= 0 || positionMs <= 0) return
        context.progressStore.edit { prefs ->
            val map = read(prefs[key(pid)]).toMutableMap()
            val new = Progress(positionMs, durationMs)
            val old = map[k]
            // Don't let an early-in (<60s) position clobber previously-watched progress.
            if (old != null && old.finished && !new.finished && positionMs < 60_000) return@edit
            map[k] = new
            // Example: 101 entries become 100, and the one with the oldest at is removed.
            val trimmed = map.entries.sortedByDescending { it.value.at }.take(100).associate { it.key to it.value }
            prefs[key(pid)] = netJson.encodeToString(type, trimmed)
        }
        AppStateSync.touch()
    }

    suspend fun markFinished(pid: String, k: String, durationMs: Long) {
        if (durationMs <= 0) return
        context.progressStore.edit { prefs ->
            val map = read(prefs[key(pid)]).toMutableMap()
            map[k] = Progress(durationMs, durationMs)
            val trimmed = map.entries.sortedByDescending { it.value.at }.take(100).associate { it.key to it.value }
            prefs[key(pid)] = netJson.encodeToString(type, trimmed)
        }
        AppStateSync.touch()
    }

    /**
     * 把条目标为隐藏,并刷新更新时间。
     * 只有原本存在进度才写入并触发同步。
     */
    suspend fun hide(pid: String, k: String) {
        // This is set inside the edit block so that touch runs only when an entry for k existed.
        var changed = false
        context.progressStore.edit { prefs ->
            val map = read(prefs[key(pid)]).toMutableMap()
            val old = map[k] ?: return@edit
            // copy takes positional arguments here, so the order of position, duration, time and
            // flag must match Progress's constructor.
            map[k] = old.copy(old.positionMs, old.durationMs, System.currentTimeMillis(), true)
            prefs[key(pid)] = netJson.encodeToString(type, map)
            changed = true
        }
        if (changed) AppStateSync.touch()
    }

    suspend fun clear(pid: String, k: String) {
        context.progressStore.edit { prefs ->
            val map = read(prefs[key(pid)]).toMutableMap()
            map.remove(k)
            prefs[key(pid)] = netJson.encodeToString(type, map)
        }
        AppStateSync.touch()
    }

    /** Wholesale-replace all progress for a profile. */
    suspend fun replace(pid: String, map: Map<String, Progress>) {
        // Writes the map as given, with no trimming and no AppStateSync.touch call.
        context.progressStore.edit { prefs -> prefs[key(pid)] = netJson.encodeToString(type, map) }
    }

    companion object {
        internal val PROGRESS: KSerializer<Map<String, Progress>> =
            MapSerializer(String.serializer(), Progress.serializer())
    }
}
