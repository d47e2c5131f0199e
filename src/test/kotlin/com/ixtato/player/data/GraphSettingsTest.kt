/*
 * Writes four settings through Graph.settings and waits until Graph's cached values reflect them.
 * It then checks that a repeated init with the same context keeps the stores, and that an init
 * with a new data root resets the cached values.
 */
package com.ixtato.player.data

import com.ixtato.player.desktop.DesktopContext
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Graph's cached preferences follow the settings store. */
class GraphSettingsTest {
    @TempDir lateinit var root: File

    @Test
    fun changedSettingsReachCachedPreferences() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.settings.setTuneTimeout(9)
        Graph.settings.setFormat("m3u8")
        Graph.settings.setLowEndMode(1)
        Graph.settings.setEpgOffset(-30)
        // The cache catches up asynchronously, so the test polls the last setting written, -30
        // minutes as -1,800,000 ms, for up to 5 s before reading the others.
        withTimeout(5_000) { while (Graph.epgOffsetMs != -1_800_000L) delay(20) }
        // The 9 s timeout is cached in milliseconds as 9,000.
        assertEquals(9_000L, Graph.tuneTimeoutMs)
        assertEquals("m3u8", Graph.liveExt)
        // Low-end mode forced on counts as a low-RAM box, which turns animations off.
        assertTrue(Graph.isLowRamBox() && !Graph.animationsEnabled)

        // A repeat init with the same context keeps the stores; a new data root applies its
        // stored settings before init returns.
        val settings = Graph.settings
        Graph.init(ctx)
        assertSame(settings, Graph.settings)
        Graph.init(DesktopContext(File(root, "other")))
        // The new root has no stored settings, so these values are the defaults: a 15,000 ms tune
        // timeout and the ts extension.
        assertEquals(15_000L, Graph.tuneTimeoutMs)
        assertEquals("ts", Graph.liveExt)
    }
}
