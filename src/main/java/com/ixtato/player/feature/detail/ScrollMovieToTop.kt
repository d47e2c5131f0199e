/*
 * Coroutine body the movie page launches when Up is pressed in its button row.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls back to the top with an animation. The scope argument is not used; the call suspends
 * until the animation ends or is cancelled.
 */
internal class ScrollMovieToTop(
    private val scroll: ScrollState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Target 0 is the top of the page.
        scroll.animateScrollTo(0)
    }
}
