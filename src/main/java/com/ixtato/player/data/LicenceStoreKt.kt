@file:JvmName("LicenceStoreKt")

package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for the "ixtato_licence" file; creating another for
 * that name conflicts.
 */
internal val Context.licenceStore: DataStore<Preferences> by preferencesDataStore(name = "ixtato_licence")
