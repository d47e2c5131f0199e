/*
 * Coroutine body launched when the movie versions panel is dismissed. It waits, then tries to put
 * focus back on the Versions button.
 */
package com.ixtato.player.feature.detail

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Holds only the requester; the scope argument is not used.
 */
internal class RefocusMovieVersionOnDismiss(
    private val versionFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    /**
     * This repeats the version-row focus request as a separate launch. Both delays are 120 ms, so
     * keep them in step if either changes.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // 短暂延时后再次请求版本行焦点，失败时忽略。
        delay(120)
        // runCatching absorbs the exception requestFocus throws while the requester is not yet
        // attached to a node.
        runCatching { versionFocus.requestFocus() }
    }
}
