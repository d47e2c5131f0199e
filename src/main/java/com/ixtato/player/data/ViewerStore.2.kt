package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Viewer profiles, kept in one small Preferences file.
 */

internal val Context.viewerStore by preferencesDataStore("ixtato_viewers")

/** Name of the legacy main viewer. */
const val LEGACY_MAIN_NAME = "Main"

/**
 * Human-readable label for the viewer picker. The legacy main viewer (blank id with a blank or
 * legacy name) renders as [mainLabel], as does any viewer with a blank name.
 */
fun Viewer.displayName(mainLabel: String): String = when {
    // Checked before the general blank-name case so the legacy id and name pairing stays explicit;
    // both branches yield the same label.
    id.isBlank() && (name.isBlank() || name == LEGACY_MAIN_NAME) -> mainLabel
    // Any other viewer with an empty or whitespace-only name also falls back to the main label
    // rather than showing nothing.
    name.isBlank() -> mainLabel
    else -> name
}
