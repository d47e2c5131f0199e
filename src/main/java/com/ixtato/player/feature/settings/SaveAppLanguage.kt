/*
 * Writes the captured language tag to settings when invoked. The tag is typed Any? so any picker
 * value fits.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveAppLanguage(
    private val tag: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws if tag is null or not a String.
        Graph.settings.setAppLanguage(tag as String)
    }
}
