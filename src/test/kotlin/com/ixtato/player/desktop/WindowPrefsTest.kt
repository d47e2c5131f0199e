/*
 * Round-trips WindowPrefs through a window.properties file in a temp directory. save takes a
 * Compose WindowState, and load returns Saved(maximized, x, y, width, height) as whole numbers.
 * The tests cover a floating window, a missing file, and a maximized save that follows a floating
 * one.
 */
package com.ixtato.player.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WindowPrefsTest {
    @TempDir lateinit var dir: File

    /**
     * A getter, so the path is built after JUnit has injected dir.
     */
    private val file get() = File(dir, "window.properties")

    @Test
    fun floatingWindowComesBackAtItsPlaceAndSize() {
        WindowPrefs.save(WindowState(WindowPlacement.Floating, false, WindowPosition(120.dp, 80.dp), DpSize(1100.dp, 700.dp)), file)
        // The floating position and size come back as whole numbers, with the maximized flag
        // false.
        assertEquals(WindowPrefs.Saved(false, 120, 80, 1100, 700), WindowPrefs.load(file))
    }

    @Test
    fun nothingSavedGivesNoPlaceAndDefaultSize() {
        // Without a file, the position is -1, -1 and the size defaults to 1280 × 720.
        assertEquals(WindowPrefs.Saved(false, -1, -1, 1280, 720), WindowPrefs.load(file))
    }

    @Test
    fun maximizedKeepsTheFloatingPlaceAndSize() {
        WindowPrefs.save(WindowState(WindowPlacement.Floating, false, WindowPosition(10.dp, 20.dp), DpSize(1000.dp, 650.dp)), file)
        // Saving maximized sets only the flag and keeps the earlier floating 10, 20 and 1000 ×
        // 650.
        WindowPrefs.save(WindowState(WindowPlacement.Maximized, false, WindowPosition(0.dp, 0.dp), DpSize(1920.dp, 1080.dp)), file)
        assertEquals(WindowPrefs.Saved(true, 10, 20, 1000, 650), WindowPrefs.load(file))
    }
}
