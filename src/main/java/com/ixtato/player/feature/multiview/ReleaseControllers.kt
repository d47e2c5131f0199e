/*
 * DisposableEffect result that releases every given player controller when its effect is disposed.
 * The effect scope is held only so that each release runs inside it.
 */
package com.ixtato.player.feature.multiview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.ixtato.player.playback.PlayerController

class ReleaseControllers(private val controllers: List<PlayerController>, private val scope: DisposableEffectScope) : DisposableEffectResult {
    override fun dispose() {
        // Each release is wrapped separately so one failing controller cannot stop the rest from
        // being released.
        controllers.forEach { runCatching { with(scope) { it.release() } } }
    }
}
