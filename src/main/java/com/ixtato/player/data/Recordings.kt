package com.ixtato.player.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore с записями и их настройками. */
internal val Context.recStore: DataStore<Preferences> by preferencesDataStore(name = "ixtato_recordings")
