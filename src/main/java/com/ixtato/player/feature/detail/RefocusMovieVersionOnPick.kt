/*
 * Launched after a version is picked in the movie page's panel, to put focus back on the Versions
 * button.
 */
package com.ixtato.player.feature.detail

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class RefocusMovieVersionOnPick(
    private val versionFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    // 短暂延时后请求版本行焦点，失败时忽略。
    override suspend fun invoke(scope: CoroutineScope) {
        // The 120 ms wait gives the version row time to attach its FocusRequester. Requesting
        // focus earlier can throw.
        delay(120)
        // A failure is swallowed, so focus stays wherever it fell.
        runCatching { versionFocus.requestFocus() }
    }
}
