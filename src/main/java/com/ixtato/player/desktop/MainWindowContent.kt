/*
 * Composes the main window's body. It starts RegisterMainWindow for the window scope as a launched
 * effect, then draws DesktopApp with the fullscreen toggle the caller passed in.
 */
package com.ixtato.player.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

/** 主窗口内容：按窗口作用域启动一次副作用，再绘制 [DesktopApp]。 */
internal class MainWindowContent(
    private val toggleFullscreen: () -> Unit,
) : @Composable (FrameWindowScope) -> Unit {
    @Composable
    override fun invoke(windowScope: FrameWindowScope) {
        // The effect key is Unit, so it runs once per composition entry; remember keeps the same
        // block instance while windowScope is unchanged.
        LaunchedEffect(Unit, remember(windowScope) { RegisterMainWindow(windowScope) })
        // The toggle is passed through untouched; this class never calls it.
        DesktopApp(toggleFullscreen = toggleFullscreen)
    }
}
