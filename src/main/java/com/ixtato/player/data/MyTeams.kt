package com.ixtato.player.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * My Teams: favorite teams per scoped member, kept in the sports DataStore as one
 * separator-joined string of team keys under `"teams_" + scoped`.
 */
object MyTeams {

    private fun key(scoped: String) = stringPreferencesKey("teams_" + scoped)

    /** Unit Separator (U+001F) between team keys in the stored value. */
    private const val SEP = "\u001F"

    /** The scoped member's favorite team keys. */
    fun teams(scoped: String): Flow<Set<String>> =
        Graph.appContext.sportsStore.data.map { decode(it[key(scoped)]) }

    /**
     * Flips teamKey in the scoped member's favorites and returns whether it is now a favorite.
     */
    suspend fun toggle(scoped: String, teamKey: String): Boolean {
        var on = false
        Graph.appContext.sportsStore.edit { p ->
            val cur = decode(p[key(scoped)]).toMutableSet()
            // add returns false when teamKey is already present; that case removes it instead, so
            // on ends true only if it was just added.
            on = cur.add(teamKey)
            if (!on) cur.remove(teamKey)
            // An emptied set removes the key rather than storing an empty string.
            if (cur.isEmpty()) p.remove(key(scoped)) else p[key(scoped)] = cur.joinToString(SEP)
        }
        return on
    }

    /**
     * A missing value yields an empty set, and blank pieces are dropped, so an empty stored string
     * or stray separators never produce a blank team key.
     */
    private fun decode(s: String?): Set<String> =
        (s ?: "").split(SEP).filter { it.isNotBlank() }.toSet()
}
