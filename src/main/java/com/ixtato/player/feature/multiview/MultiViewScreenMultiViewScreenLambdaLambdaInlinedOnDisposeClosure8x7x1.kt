package com.ixtato.player.feature.multiview

import androidx.compose.runtime.DisposableEffectResult

class MultiViewScreenMultiViewScreenLambdaLambdaInlinedOnDisposeClosure8x7x1 : DisposableEffectResult {
    /**
     * Nothing to clean up here; disposal is a no-op.
     */
    override fun dispose() = Unit
}
