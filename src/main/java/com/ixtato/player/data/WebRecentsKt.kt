/*
 * Declares the preferences store that WebRecents reads and edits, apart from the playlist recents.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one shared store for this file name, so every Context reads the same data.
 */
internal val Context.webRecentsStore: DataStore<Preferences> by preferencesDataStore(
    "ixtato_web_recents",
)
