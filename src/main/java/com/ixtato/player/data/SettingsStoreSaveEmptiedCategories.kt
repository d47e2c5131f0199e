/*
 * A DataStore edit block that stores one playlist's emptied event categories as a single
 * newline-joined string under a key built from the playlist id. Each write replaces the whole
 * stored set.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

// Persist a playlist's emptied event-categories newline-joined.
internal class SettingsStoreSaveEmptiedCategories(
    private val pid: String,
    private val cats: Set<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // The key is per playlist id; an empty set stores an empty string. A name containing a
        // newline would split on read.
        p[stringPreferencesKey("emptied_event_cats_$pid")] =
            cats.joinToString("\n")
    }
}
