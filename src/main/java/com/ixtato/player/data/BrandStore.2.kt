package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per file name per process, so this delegate must stay the only one opening
 * "ixtato_brand".
 */
private val Context.brandStore: DataStore<Preferences> by preferencesDataStore("ixtato_brand")
