/*
 * Composes the single window of the fullscreen check. The window has a fixed size and position,
 * its close request exits the application, and its body is a FullscreenCheckContent. The output
 * list and the result path given to the constructor are passed on unchanged, so the content's
 * checks append their lines to the same list the caller handed in.
 */
package com.ixtato.player.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

internal class FullscreenCheckApp(
    private val out: MutableList<String>,
    private val result: String,
) : @Composable (ApplicationScope) -> Unit {
    @Composable
    override fun invoke(scope: ApplicationScope) {
        // Window state is remembered across recompositions, so the fixed position and size apply
        // only to the first composition.
        val ws = rememberWindowState(position = WindowPosition(120.dp, 120.dp), width = 900.dp, height = 560.dp)
        // Closing the check window exits the application.
        val onClose = remember(scope) { ExitAppOnClose(scope) }
        // Out and result are passed straight into the content lambda. The window shows whatever
        // this instance was constructed with.
        Window(
            onCloseRequest = onClose,
            state = ws,
            title = "M3UTool fullscreen check",
        ) { FullscreenCheckContent(out, result)(this) }
    }
}
