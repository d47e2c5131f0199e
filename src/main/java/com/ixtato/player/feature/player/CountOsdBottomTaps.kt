/*
 * A pointer-input body for the bottom OSD area that counts taps into a shared integer state, so
 * code reading that state sees each tap as a change.
 */
package com.ixtato.player.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Любой тап по полю увеличивает счётчик взаимодействий. */
internal class CountOsdBottomTaps(
    private val interaction: MutableIntState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Suspends for as long as the pointer scope lives; each tap adds one, so three taps take 0
        // to 3.
        scope.detectTapGestures(onTap = { interaction.intValue++ })
    }
}
