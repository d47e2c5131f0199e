/*
 * A no-argument suspend action that resets the parental pin setting each time it is invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class ClearParentalPin : suspend () -> Unit {
    override suspend fun invoke() {
        // Writes an empty string rather than null to the pin setting.
        Graph.settings.setPin("")
    }
}
