@file:JvmName("AppStateSyncKt")

package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Delegate creates one DataStore per process for the "ixtato_sync" file; the name must stay stable
 * to keep saved data.
 */
internal val Context.syncStore: DataStore<Preferences> by preferencesDataStore(name = "ixtato_sync")
