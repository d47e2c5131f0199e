/*
 * Supplies the layer block that CastRow gives each cast card, copying the animated focus scale
 * into both of the layer's scale factors.
 */
package com.ixtato.player.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ScaleCastCard(
    private val scaleState: State<Float>
) : (GraphicsLayerScope) -> Unit {
    /**
     * Both axes read the same state value, so the scale stays uniform; reads here recompose only
     * the layer, not the composition.
     */
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = scaleState.value
        layer.scaleY = scaleState.value
    }
}
