package com.ixtato.player.playback

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.flow.FlowCollector

/** Calls onReady on the first new video frame while still loading. */
internal class FrameCollector(private val controller: PlayerController) : FlowCollector<ImageBitmap?> {
    override suspend fun emit(value: ImageBitmap?) {
        // Null frames are ignored, and frames arriving after the state leaves Loading never call
        // onReady.
        if (value != null && controller.frames.hasNewFrame && controller._state.value is PlaybackState.Loading) {
            controller.onReady()
        }
    }
}
