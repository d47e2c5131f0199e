/*
 * Supplies the one preferences DataStore that DownloadStore reads and edits.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates one shared instance per process for this file.
 */
internal val Context.dlStore: DataStore<Preferences> by preferencesDataStore("ixtato_downloads")
