package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/** Toggle the "hide adult" switch. */
internal class SaveHideAdult(
    private val on: Boolean,
) : suspend () -> Unit {
    /**
     * Forwards the captured flag unchanged; it is fixed when this closure is built.
     */
    override suspend fun invoke() { Graph.settings.setHideAdult(on) }
}
