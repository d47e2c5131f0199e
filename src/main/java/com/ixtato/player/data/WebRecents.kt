package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The web source's scoped "continue watching" track, kept in its own store apart from the
 * playlist recents. Every read drops entries that are not [usable].
 */
class WebRecents(private val context: Context) {
    private val refsType = Library.REFS

    /**
     * The "web_" prefix keeps each scope under its own key, so one scope's replace never touches
     * another's list.
     */
    private fun key(scoped: String) = stringPreferencesKey("web_" + scoped)

    /** Stored web refs for [scoped], minus unusable ones; an unreadable entry reads as empty. */
    fun all(scoped: String): Flow<List<MediaRef>> = context.webRecentsStore.data.map { p ->
        val raw = p[key(scoped)]
        val decoded = if (raw != null) {
            // A corrupt or incompatible stored value decodes to null instead of failing the flow,
            // so the list reads as empty.
            runCatching { netJson.decodeFromString(refsType, raw) }.getOrNull()
        } else {
            null
        }
        (decoded
            ?: emptyList()).filter(::usable)
    }

    /** Replaces the web recents for [scoped] with the first [CAP] of [refs]. */
    suspend fun replace(scoped: String, refs: List<MediaRef>) {
        // Writes the whole list in one edit; a later read sees either the old list or the new one,
        // never a mix.
        context.webRecentsStore.edit { p ->
            p[key(scoped)] = netJson.encodeToString(refsType, refs.take(WebRecents.CAP))
        }
    }

    companion object {
        /** Max retained web refs per scope. */
        const val CAP: Int = 20
    }
}
