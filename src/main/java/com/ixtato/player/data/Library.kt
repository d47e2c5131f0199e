package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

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
