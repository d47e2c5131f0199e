/*
 * Launched when the series versions panel is dismissed. It waits 120 ms, then tries to move focus
 * back to the version control, the same as the pick path.
 */
package com.ixtato.player.feature.detail

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspend lambda type taking the launching scope, run to move focus to the version control after a
 * short delay.
 */
internal class RefocusSeriesVersionOnDismiss(
    private val versionFocus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is not used; only versionFocus matters.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Wait briefly so the target is attached before focusing it
        delay(120L)
        // requestFocus can throw if the requester is not yet attached to a node, so failure is
        // swallowed and focus is simply skipped.
        runCatching { versionFocus.requestFocus() }
    }
}
