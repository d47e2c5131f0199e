/*
 * Defines a Context-scoped preferences DataStore stored under the name "ixtato_sports".
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sportsStore by preferencesDataStore(name = "ixtato_sports")
