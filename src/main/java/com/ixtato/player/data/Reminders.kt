/*
 * Supplies the preferences DataStore that ReminderStore reads and edits its reminder list through.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level so every caller shares one store for this file name.
 */
internal val Context.reminderStore by preferencesDataStore(name = "ixtato_reminders")
