package com.ixtato.player.feature.detail

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls back to the top with an animation. The scope argument is not used; the call suspends
 * until the animation ends or is cancelled.
 */
internal class MovieDetailScreenMovieDetailScreenClosure7x1x2x1x1x1(
    private val scroll: ScrollState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scroll.animateScrollTo(0)
    }
}
