@file:JvmName("RecentSearchesKt")

package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Отдельный DataStore для истории поиска.
internal val Context.searchStore by preferencesDataStore(name = "ixtato_search")
