/*
 * Turns a hardware-decoding toggle into a suspend action whose only work is one inverted settings
 * write.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * A toggle shown as on stores false for forceSwVideo, and off stores true.
 */
internal class SaveHwVideoDecoding(private val on: Boolean) : suspend () -> Unit {
    override suspend fun invoke() {
        // The store keeps the inverse of the toggle (forceSwVideo).
        Graph.settings.setForceSwVideo(!on)
    }
}
