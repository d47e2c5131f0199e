/*
 * Stores the captured parental pin through the settings store each time the action is invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * The pin is stored as given; no length or digit check happens here.
 */
internal class SaveParentalPin(private val pin: String) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setPin(pin)
    }
}
