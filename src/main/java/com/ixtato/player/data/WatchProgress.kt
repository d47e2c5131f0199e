package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name is part of the on-disk identity; renaming it starts an empty store and orphans
 * saved progress.
 */
internal val Context.progressStore by preferencesDataStore("ixtato_progress")
