/*
 * Keeps the main window's bounds between runs in a properties file under DesktopContext.root. save
 * reads the file back through load first and only overwrites the values the current state can
 * vouch for. As a result, a maximized or fullscreen window keeps the floating position and size
 * saved earlier.
 */
package com.ixtato.player.desktop

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.io.File
import java.util.Properties

/**
 * The main window's last placement, position and size (in dp), kept in
 * `<data root>/window.properties`.
 */
object WindowPrefs {
    /** A saved window; [x] below 0 means no saved position. */
    data class Saved(val maximized: Boolean, val x: Int, val y: Int, val width: Int, val height: Int)

    private const val DEFAULT_WIDTH = 1280
    private const val DEFAULT_HEIGHT = 720

    /**
     * Recomputed on every access, so it follows whatever DesktopContext.root is at that moment.
     */
    private val file: File get() = File(DesktopContext.root, "window.properties")

    /** The saved window, or a default-sized floating one when nothing usable is saved. */
    fun load(from: File = file): Saved {
        val p = Properties()
        // A missing or unreadable file is ignored, and every value falls back to its default.
        runCatching { from.inputStream().use { p.load(it) } }
        fun int(k: String, def: Int) = p.getProperty(k)?.toIntOrNull() ?: def
        return Saved(
            maximized = p.getProperty("maximized") == "true",
            x = int("x", -1),
            y = int("y", -1),
            width = int("width", DEFAULT_WIDTH).coerceAtLeast(960),
            height = int("height", DEFAULT_HEIGHT).coerceAtLeast(600),
        )
    }

    /** Writes the window's placement, position and size; fullscreen is saved as the size before it. */
    fun save(state: WindowState, to: File = file) {
        val p = Properties()
        val old = load(to)
        // Only a floating, shown window's own position and size are worth restoring.
        val floating = state.placement == WindowPlacement.Floating && !state.isMinimized
        p["maximized"] = (state.placement == WindowPlacement.Maximized).toString()
        val pos = state.position
        // The old position is kept when the window is not floating or Compose has no specified
        // position. For example, a maximized window writes maximized=true but keeps the x and y of
        // the last floating save.
        val keep = !floating || !pos.isSpecified
        p["x"] = (if (keep) old.x else pos.x.value.toInt()).toString()
        p["y"] = (if (keep) old.y else pos.y.value.toInt()).toString()
        // Dp values are truncated to whole numbers, so a width of 1280.6dp is stored as 1280.
        p["width"] = (if (floating) state.size.width.value.toInt() else old.width).toString()
        p["height"] = (if (floating) state.size.height.value.toInt() else old.height).toString()
        // Write failures are dropped silently.
        runCatching { to.outputStream().use { p.store(it, null) } }
    }
}
