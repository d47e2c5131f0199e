package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.libStore: DataStore<Preferences> by preferencesDataStore(name = "ixtato_library")

/** True when the ref has a non-blank key plus a title, type and URL. */
fun usable(r: MediaRef?): Boolean =
    r != null && !r.key.isNullOrBlank() && r.title != null && r.type != null && r.url != null

// ASCII unit separator.
private const val SEP = "\u001F"

/** Per-kind cap on recents: at most this many live entries and this many of all other kinds. */
const val RECENT_CAP = 20

/**
 * Keeps only the first entry per series (newest-first input, so the latest watch wins);
 * everything else passes through. Series and episodes are grouped by `seriesId`, falling back
 * to the icon URL for series entries without an id.
 */
fun onePerSeries(refs: List<MediaRef>): List<MediaRef> {
    // Shared across the whole filter pass; the first ref of a group wins, so input order decides
    // what is kept.
    val seen = HashSet<String>()
    return refs.filter { r ->
        val gid = when {
            r.type != "series" && r.type != "episode" -> null
            // Episodes and series share the "s:" prefix, so an episode hides its series entry and
            // the reverse.
            r.seriesId > 0 -> "s:${r.seriesId}"
            r.type == "series" && !r.icon.isNullOrBlank() -> "i:${r.icon}"
            else -> null
        }
        // A null group means the ref is never deduplicated, including episodes without a seriesId.
        gid == null || seen.add(gid)
    }
}

/** Caps live entries and all other entries to [RECENT_CAP] each (input is newest-first,
 *  so the newest are kept). */
fun capRecents(newestFirst: List<MediaRef>): List<MediaRef> {
    var live = 0;    var other = 0
    // Counters advance per kind, so 25 live then 5 movies keeps 20 live and all 5 movies.
    return newestFirst.filter { r -> if (r.type == "live") ++live <= RECENT_CAP else ++other <= RECENT_CAP }
}

/** Series and episodes with a `seriesId` open as their series entry ("series:<id>");
 *  everything else opens as is. */
fun MediaRef.openTarget(): MediaRef =
    if (seriesId > 0 && (type == "series" || type == "episode")) copy(key = "series:$seriesId", url = "", type = "series") else this

/**
 * Favorites + Recent history, persisted as JSON lists in the shared DataStore.
 * Entries are matched by MediaRef.key.
 */
class Library(private val context: Context) {

    internal fun favKey(pid: String) = stringPreferencesKey("fav_$pid")
    internal fun recentKey(pid: String) = stringPreferencesKey("recent_$pid")

    /**
     * Encoding and decoding share one serializer, so whatever read() accepts is the same shape
     * that gets written back.
     */
    private val refsType: TolerantListSerializer<MediaRef> = REFS

    // Tolerant decode: one malformed MediaRef must not drop the whole list,
    // and an unreadable payload reads as empty. usable() also drops entries
    // that could not be opened.
    internal fun read(json: String?): List<MediaRef> =
        (json?.let { runCatching { netJson.decodeFromString(refsType, it) }.getOrNull() } ?: emptyList())
            .filter(::usable)

    fun favorites(pid: String): Flow<List<MediaRef>> =
        context.libStore.data.map { read(it[favKey(pid)]) }

    fun favKeys(pid: String): Flow<Set<String>> =
        favorites(pid).map { it.map { r -> r.key }.toSet() }

    fun recent(pid: String): Flow<List<MediaRef>> =
        context.libStore.data.map { read(it[recentKey(pid)]) }

    suspend fun toggleFav(pid: String, ref: MediaRef) {
        context.libStore.edit { p ->
            val cur = read(p[favKey(pid)])
            // Whether this call adds or removes depends only on whether ref.key is already
            // present, so calling it twice restores the earlier list.
            val adding = cur.none { it.key == ref.key }
            // New favorites go to the TOP and stamp at = now; re-adding a
            // key already in the known order set also bumps the order clock.
            val next = if (!adding) cur.filterNot { it.key == ref.key }
                       else listOf(ref.copy(at = System.currentTimeMillis())) + cur
            p[favKey(pid)] = netJson.encodeToString(refsType, next)
            // The order clock is bumped only when a key from the remembered order set comes back;
            // a key never seen in that order leaves the clock untouched.
            if (adding && ref.key in known(p[favOrderKnownKey(pid)])) p[favOrderAtKey(pid)] = System.currentTimeMillis()
        }
        AppStateSync.touch()
    }

    suspend fun addRecent(pid: String, ref: MediaRef) {
        // Catchup entries are never recorded in History. Also sweeps out any
        // already stored.
        if (ref.type == "catchup") return
        context.libStore.edit { p ->
            val cur = read(p[recentKey(pid)]).filter { it.type != "catchup" }
            // The entry moves to the front and any older entry with the same key is dropped, so
            // each key appears once before the list is capped.
            p[recentKey(pid)] = netJson.encodeToString(refsType, capRecents(listOf(ref) + cur.filterNot { it.key == ref.key }))
        }
        AppStateSync.touch()
    }

    // ── Synced manual ordering of Favorites ─────────────────────────────────
    /** Drag reorder: rewrite the order and stamp the LWW clock. */
    suspend fun setFavOrder(pid: String, keys: List<String>) = rearrange(pid) { FavOrder.reorderSubset(it, keys) }

    /** Single move nudge by [delta] steps. [among] confines the hop to the
     *  entries it accepts. */
    suspend fun moveFav(pid: String, key: String, delta: Int, among: (MediaRef) -> Boolean = { true }) =
        rearrange(pid) { FavOrder.move(it, key, delta, among) }

    private suspend fun rearrange(pid: String, change: (List<MediaRef>) -> List<MediaRef>) {
        var changed = false
        // changed is set inside the edit block and read after it, so the sync push happens only
        // once the write has gone through.
        context.libStore.edit { p ->
            val cur = read(p[favKey(pid)])
            val next = change(cur)
            // Comparing only key sequences means a change that keeps the same order writes nothing
            // and leaves the order clock alone.
            if (next.map { it.key } == cur.map { it.key }) return@edit
            p[favKey(pid)] = netJson.encodeToString(refsType, next)
            p[favOrderAtKey(pid)] = System.currentTimeMillis()
            changed = true
        }
        // Only an actual order change is pushed to sync.
        if (changed) AppStateSync.touch()
    }

    /** Local LWW clock + known-key set for the favorite-order merge. */
    suspend fun favOrderAt(pid: String): Long =
        context.libStore.data.first()[favOrderAtKey(pid)] ?: 0L

    suspend fun rememberFavOrder(pid: String, keys: List<String>) {
        context.libStore.edit { p ->
            p[favOrderKnownKey(pid)] = keys.joinToString("\u001F")
        }
    }

    private fun known(joined: String?): Set<String> =
        joined.orEmpty().split("\u001F").filter { it.isNotEmpty() }.toSet()

    private fun favOrderAtKey(pid: String) = longPreferencesKey("favorder_at_$pid")

    private fun favOrderKnownKey(pid: String) = stringPreferencesKey("favorder_known_$pid")

    /**
     * This overwrites both lists as given, without filtering, and does not touch the order clock
     * or call AppStateSync.touch().
     */
    suspend fun replace(pid: String, favorites: List<MediaRef>, recents: List<MediaRef>) {
        context.libStore.edit { p ->
            p[favKey(pid)] = netJson.encodeToString(refsType, favorites)
            p[recentKey(pid)] = netJson.encodeToString(refsType, recents)
        }
    }

    companion object {
        internal val REFS = TolerantListSerializer(MediaRef.serializer())
    }
}
