/*
 * Adapts ApplicationScope.exitApplication to a plain no-argument callback, so a window's close
 * request ends the whole application.
 */
package com.ixtato.player.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Used as a callback that closes the whole Compose application, not just one window.
 */
internal class ExitAppOnClose(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
