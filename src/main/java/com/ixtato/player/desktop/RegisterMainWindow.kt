/*
 * Runs once as a coroutine block after the main window is composed. It stores the AWT window in
 * MainWindow, sets a 960 by 600 minimum size, and adds a listener that calls
 * Background.onForeground on each activation.
 */
package com.ixtato.player.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import kotlinx.coroutines.CoroutineScope

/**
 * Registers the main window once it exists: publishes it to [MainWindow], sets its
 * minimum size and notifies [Background] whenever the window is activated.
 */
internal class RegisterMainWindow(
    private val windowScope: FrameWindowScope,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope argument is not used; all three steps run before the block returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // MainWindow.window stays null until this runs, so the F11 and close handlers check for
        // it.
        MainWindow.window = windowScope.window
        // The minimum size is in AWT units, whereas the saved size is in dp.
        windowScope.window.minimumSize = Dimension(960, 600)
        windowScope.window.addWindowListener(object : WindowAdapter() {
            // This fires on every activation, including restoring from minimized or coming back
            // from another app, not only on first show.
            override fun windowActivated(e: WindowEvent) {
                Background.onForeground()
            }
        })
    }
}
