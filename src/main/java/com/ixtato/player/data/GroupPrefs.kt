/*
 * Stores each playlist's category and channel overrides as a JSON-encoded GroupOverride in a
 * Preferences DataStore. prefs observes the decoded values, while every toggle, rename and move
 * helper goes through update, which rewrites the JSON and stamps an edit time in one edit, then
 * calls AppStateSync.touch. applyOverride hides, renames and reorders a category list according to
 * such an override.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class GroupPrefs(private val context: Context) {
    private fun key(pid: String) = stringPreferencesKey("groups_$pid")
    private val type = GroupOverride.serializer()

    /**
     * A missing key reads as a default GroupOverride, meaning no overrides.
     */
    private fun read(json: String?): GroupOverride =
        if (json == null) GroupOverride() else netJson.decodeFromString(type, json)

    fun prefs(pid: String): Flow<GroupOverride> =
        context.groupStore.data.map { p -> read(p[key(pid)]) }

    // Per-playlist last-edit time.
    private fun atKey(pid: String) = longPreferencesKey("groups_at_$pid")
    /**
     * Returns 0 when the playlist has never been changed through update.
     */
    suspend fun changedAt(pid: String) = context.groupStore.data.first()[atKey(pid)] ?: 0L

    /**
     * Reading, transforming and writing happen in one edit block, so the transform sees the latest
     * stored value.
     */
    private suspend fun update(pid: String, f: (GroupOverride) -> GroupOverride) {
        context.groupStore.edit { p ->
            p[key(pid)] = netJson.encodeToString(type, f(read(p[key(pid)])))
            p[atKey(pid)] = System.currentTimeMillis()
        }
        AppStateSync.touch()
    }

    /**
     * Unlike update, this writes without stamping the edit time or calling touch.
     */
    suspend fun replace(pid: String, o: GroupOverride) {
        context.groupStore.edit { it[key(pid)] = netJson.encodeToString(type, o) }
    }

    suspend fun toggleHidden(pid: String, id: String) = update(pid) { o ->
        o.copy(hidden = if (id in o.hidden) o.hidden - id else o.hidden + id)
    }

    /**
     * A blank name deletes the rename instead of storing it.
     */
    suspend fun rename(pid: String, id: String, name: String) = update(pid) { o ->
        o.copy(renames = if (name.isBlank()) o.renames - id else o.renames + (id to name))
    }

    suspend fun toggleHiddenChannel(pid: String, key: String) = update(pid) { o ->
        o.copy(hiddenChannels = if (key in o.hiddenChannels) o.hiddenChannels - key else o.hiddenChannels + key)
    }

    suspend fun toggleRestricted(pid: String, key: String) = update(pid) { o ->
        o.copy(restrictedChannels = if (key in o.restrictedChannels) o.restrictedChannels - key else o.restrictedChannels + key)
    }

    suspend fun toggleRestrictedCat(pid: String, catId: String) = update(pid) { o ->
        o.copy(restrictedCats = if (catId in o.restrictedCats) o.restrictedCats - catId else o.restrictedCats + catId)
    }

    // Move `id` by delta (-1 up, +1 down) within the shown order and persist
    // the result as adjacent moves.
    suspend fun move(pid: String, base: List<String>, id: String, delta: Int) = update(pid) { o ->
        val cur = o.shownOrder(base).toMutableList()
        val i = cur.indexOf(id)
        // An empty order also returns here, before coerceIn could get the invalid range 0..-1.
        if (i < 0) return@update o
        // Example: for [a, b, c], moving c by -1 gives i=2, j=1 and [a, c, b]; moves past either
        // end are clamped.
        val j = (i + delta).coerceIn(0, cur.size - 1)
        cur.removeAt(i); cur.add(j, id)
        o.copy(order = emptyList(),    // drop any explicit order
               moves = GroupMoves.from(base, cur).map { listOf(it.first, it.second) })
    }

}

internal val Context.groupStore by preferencesDataStore("ixtato_groups")

/** Gizlenen kategorileri cikarir, yeniden adlandirmalari uygular ve
 * kategorileri kullanicinin belirledigi siraya gore dizer. */
fun List<Category>.applyOverride(o: GroupOverride): List<Category> {
    val all = map { it.id }
    // Ids absent from the shown order rank as Int.MAX_VALUE, so they sort last and keep their
    // input order, since sortedBy is stable.
    val rank = o.shownOrder(all).withIndex().associate { it.value to it.index }
    return asSequence()
        .filterNot { it.id in o.hidden }
        .map { o.renames[it.id]?.let { ad -> it.copy(name = ad) } ?: it }
        .sortedBy { rank[it.id] ?: Int.MAX_VALUE }
        .toList()
}
