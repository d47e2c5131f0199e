package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences are kept in a DataStore file named "ixtato_settings"; renaming it starts from empty
 * settings.
 */
private val Context.settingsStore by preferencesDataStore("ixtato_settings")

/** Subtitle language value that disables subtitles. */
const val SUBS_OFF = "off"

/** Auto-update cadences, in minutes, that can be picked. */
val AUTO_UPDATE_CHOICES = listOf(0, 30, 60, 120, 180, 240, 480, 720, 1440)

/**
 * Split a picked cadence in minutes into a (minutes, hours) pair.
 * 0 turns both off; under 2h keeps a 15–60 minute interval and the current
 * hours value; 2h and up clears the minutes and stores whole hours (2–24).
 */
fun autoUpdateStore(m: Int, hoursNow: Int): Pair<Int, Int> = when {
    m <= 0 -> 0 to 0
    // A pick of 45 stores (45, hoursNow); 10 becomes 15 and 90 becomes 60, so the hours value is
    // kept untouched.
    m < 120 -> m.coerceIn(15, 60) to hoursNow
    else -> 0 to (m / 60).coerceIn(2, 24)
}

/** Short label for an auto-update cadence given in minutes. */
fun autoUpdateLabel(minutes: Int): String =
    if (minutes < 120) "$minutes min" else "${minutes / 60}h"
