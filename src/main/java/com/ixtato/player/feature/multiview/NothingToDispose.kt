/*
 * Empty DisposableEffect result for effects that act only when they start.
 */
package com.ixtato.player.feature.multiview

import androidx.compose.runtime.DisposableEffectResult

class NothingToDispose : DisposableEffectResult {
    /**
     * Nothing to clean up here; disposal is a no-op.
     */
    override fun dispose() = Unit
}
