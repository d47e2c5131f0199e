package com.ixtato.player.desktop

import androidx.compose.ui.window.application
import java.io.File
import javax.swing.JFrame
import kotlin.system.exitProcess

/**
 * Checks that borderless fullscreen works: no title bar, no frame insets,
 * exactly the monitor's size, and still on screen (and still visible) when
 * another window takes the focus.
 *
 * Writes one PASS/FAIL/INFO line per check to the result file and exits.
 * On a non-Windows host there is nothing to check and the run says so.
 */
object FullscreenCheck {

    fun run(result: String) {
        val out = mutableListOf<String>()
        // finish never returns, so on a non-Windows host the application below is never started.
        if (!BorderlessFullscreen.supported) {
            out += "INFO not Windows — nothing to check"
            finish(result, out)
        }

        // The window content runs every check and calls finish, so this call does not return
        // normally.
        application { FullscreenCheckApp(out, result)(this) }
    }

    /** Opens another window and brings it to the front so that it takes the focus. */
    internal fun otherWindow(): JFrame = JFrame("another app").apply {
        // A fixed small window at 40,40 sits over the fullscreen window, so taking the focus is a
        // real test.
        setBounds(40, 40, 420, 300)
        isVisible = true
        toFront()
        requestFocus()
        // toFront and requestFocus alone may not take the focus from another window, so the native
        // handle is also pushed to the foreground when there is one.
        BorderlessFullscreen.hwnd(this)?.let { BorderlessFullscreen.setForeground(it) }
    }

    internal fun line(out: MutableList<String>, ok: Boolean, what: String) {
        out += (if (ok) "PASS " else "FAIL ") + what
    }

    /** Writes the result file and exits with 1 if any check failed, else 0. */
    internal fun finish(result: String, out: List<String>): Nothing {
        File(result).writeText(out.joinToString("\n", postfix = "\n"))
        // Exit code 1 if any line starts with FAIL; INFO lines never fail the run.
        exitProcess(if (out.any { it.startsWith("FAIL") }) 1 else 0)
    }
}
