/*
 * A press handler that decides, at the moment of pressing, whether the following tap should toggle
 * the on-screen display, and stores the answer in a shared flag rather than acting on it.
 */
package com.ixtato.player.feature.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// On press, a tap toggles the OSD only if it is hidden or was shown less than 350 ms ago.
internal class CheckTapTogglesOsd(
    private val showOsd: MutableState<Boolean>,
    private val osdShownAt: MutableLongState,
    private val tapShows: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    /**
     * The test is strict, so a press exactly 350 ms after the OSD was shown gives false.
     */
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // Example: OSD shown at 1000 ms, press at 1200 ms gives 200 < 350, so tapShows is true. A
        // press at 1400 ms gives false while the OSD is still visible.
        tapShows.value = !showOsd.value || System.currentTimeMillis() - osdShownAt.longValue < 350
    }
}
