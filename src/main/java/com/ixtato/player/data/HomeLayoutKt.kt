package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/** Home-screen preferences store. */
internal val Context.homeStore: DataStore<Preferences> by preferencesDataStore(name = "ixtato_home")
