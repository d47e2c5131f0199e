/*
 * Runs an automatic check of borderless fullscreen, through BorderlessFullscreen, on the window it
 * is composed in, and records each step as a pass or fail line in out. The steps run in a fixed
 * order inside one coroutine. It reads the native handle and the floating bounds, enters
 * fullscreen, and compares style, native rect, insets and content size against the monitor. It
 * then lets another window take the focus and checks again, leaves fullscreen, and compares with
 * the saved bounds. Exclusive fullscreen through AWT is then tried only as an informational
 * baseline. Each step waits a fixed delay before reading back, and FullscreenCheck.finish is
 * called at the end whatever happened.
 */
package com.ixtato.player.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.FrameWindowScope
import javax.swing.JFrame
import kotlin.math.abs
import kotlinx.coroutines.delay

/** Content of the check window: runs all checks once, then writes the result and exits. */
internal class FullscreenCheckContent(
    private val out: MutableList<String>,
    private val result: String,
) : @Composable (FrameWindowScope) -> Unit {

    @Composable
    override fun invoke(scope: FrameWindowScope) {
        Box(Modifier.fillMaxSize().background(Color(0xFF2563EB)))
        // The key is Unit, so the sequence starts once when the content enters composition and is
        // not restarted by recomposition. The outer runCatching turns any thrown exception into
        // one failed "error:" line, and finish below still runs.
        LaunchedEffect(Unit) {
            runCatching {
                // Gives the window time to be shown and get a native handle before anything is
                // measured.
                delay(1500)
                val w = scope.window
                // Without a native handle none of the native checks can run, so one failed line is
                // recorded and finish is called straight away with whatever out holds.
                val hwnd = BorderlessFullscreen.hwnd(w)
                    ?: run { FullscreenCheck.line(out, false, "no window handle"); FullscreenCheck.finish(result, out) }
                // Saved before entering fullscreen so that leaving can be compared against it.
                val before = w.bounds

                BorderlessFullscreen.enter(w)
                // Waits for the style and bounds change to settle before reading them back.
                delay(1200)
                val mon = BorderlessFullscreen.monitorRect(hwnd)
                val r = BorderlessFullscreen.windowRect(hwnd)
                // 0xC00000 is WS_CAPTION
                FullscreenCheck.line(out, BorderlessFullscreen.style(hwnd) and 0xC00000 == 0, "no title bar in fullscreen")
                // Every edge must match exactly here, with no pixel tolerance, unlike the restore
                // check further down.
                FullscreenCheck.line(out, r.left == mon.left && r.top == mon.top && r.right == mon.right && r.bottom == mon.bottom,
                    "covers the monitor exactly (window ${r.left},${r.top},${r.right},${r.bottom} monitor ${mon.left},${mon.top},${mon.right},${mon.bottom})")
                val ins = w.insets
                FullscreenCheck.line(out, ins.top == 0 && ins.left == 0 && ins.bottom == 0 && ins.right == 0,
                    "no frame insets left (${ins.top},${ins.left},${ins.bottom},${ins.right})")
                // A window that is not a JFrame yields no content pane here, so content is null
                // and this check fails.
                val content = (w as? JFrame)?.contentPane
                FullscreenCheck.line(out, content != null && content.width == w.width && content.height == w.height,
                    "content fills the window (${content?.width}x${content?.height} of ${w.width}x${w.height})")

                val other = FullscreenCheck.otherWindow()
                // Gives the other window time to take the focus and the fullscreen window time to
                // react.
                delay(1500)
                // Minimised counts if either the native state or the AWT frame state says so.
                val iconic = BorderlessFullscreen.isIconic(hwnd) || (w as java.awt.Frame).extendedState and java.awt.Frame.ICONIFIED != 0
                // This is compared against the monitor rect read before the focus change; the
                // monitor is not read again.
                val r2 = BorderlessFullscreen.windowRect(hwnd)
                FullscreenCheck.line(out, !iconic, "stays on screen while another window has the focus")
                FullscreenCheck.line(out, r2.left == mon.left && r2.top == mon.top && r2.right == mon.right && r2.bottom == mon.bottom,
                    "still covers the monitor after losing the focus")
                other.dispose()

                BorderlessFullscreen.exit(w)
                delay(1200)
                val after = w.bounds
                // Allows up to 2 pixels of drift per edge, so a window at x 100 that comes back at
                // x 102 still passes.
                FullscreenCheck.line(out, abs(after.x - before.x) <= 2 && abs(after.y - before.y) <= 2
                    && abs(after.width - before.width) <= 2 && abs(after.height - before.height) <= 2,
                    "leaving restores the window (was $before, now $after)")
                FullscreenCheck.line(out, BorderlessFullscreen.style(hwnd) and 0xC00000 != 0, "the title bar is back")

                // Exclusive fullscreen, recorded for comparison only
                runCatching {
                    val device = w.graphicsConfiguration.device
                    device.setFullScreenWindow(w)
                    delay(1200)
                    val other2 = FullscreenCheck.otherWindow()
                    delay(1500)
                    val gone = BorderlessFullscreen.isIconic(hwnd) || (w as java.awt.Frame).extendedState and java.awt.Frame.ICONIFIED != 0
                    out += "INFO exclusive fullscreen (the old way) " + (if (gone) "WAS minimised" else "stayed") + " when another window took the focus"
                    other2.dispose()
                    // Releases exclusive mode so the window is back to normal before exiting.
                    device.setFullScreenWindow(null)
                }.onFailure { out += "INFO exclusive baseline could not run: $it" }
            }.onFailure { FullscreenCheck.line(out, false, "error: $it") }
            FullscreenCheck.finish(result, out)
        }
    }
}
