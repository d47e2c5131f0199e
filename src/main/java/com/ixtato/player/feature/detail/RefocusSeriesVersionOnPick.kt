/*
 * Launched after a version is picked in the series panel, once showId is set and the panel is
 * hidden, so focus returns to the version control.
 */
package com.ixtato.player.feature.detail

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Requests focus on [versionFocus] after a short delay, ignoring failures. */
internal class RefocusSeriesVersionOnPick(
    private val versionFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The 120 ms wait runs first, so the focus request comes after the current frame has had a
        // chance to attach the target.
        delay(120)
        // runCatching absorbs any exception from requestFocus, so a failed request leaves focus
        // unchanged and never cancels the scope.
        runCatching { versionFocus.requestFocus() }
    }
}
