/*
 * A suspend action carrying one Boolean, which it writes unchanged to settings each time it runs.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveResumeOnStart(
    private val it: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Stores the toggle's new value as the resume-on-start setting.
        Graph.settings.setResumeOnStart(it)
    }
}
