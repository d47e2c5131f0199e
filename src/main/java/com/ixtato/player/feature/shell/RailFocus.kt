/*
 * Maps each tab id to one FocusRequester, created the first time it is asked for. RailEntry
 * attaches it through requester, and tabs move focus with focus.
 */
package com.ixtato.player.feature.shell

import androidx.compose.ui.focus.FocusRequester

/**
 * Hands focus back to the navigation rail: a tab calls [focus] with its own id when the user
 * presses Left at its left edge. The shell creates one and passes it to every tab.
 */
class RailFocus {
    private val entries = HashMap<String, FocusRequester>()

    /** The focus requester of [tabId]'s rail entry. */
    internal fun requester(tabId: String): FocusRequester = entries.getOrPut(tabId) { FocusRequester() }

    /** Moves focus to [tabId]'s rail entry; does nothing when the rail does not show it. */
    fun focus(tabId: String) {
        // requestFocus throws on a requester that is attached to nothing, and runCatching drops
        // that.
        runCatching { requester(tabId).requestFocus() }
    }
}
