/*
 * Checks the string resources through DesktopContext. Every R.string id must have non-blank
 * English text, every formatted id must place its arguments in the output, and a language treated
 * as unknown must give the English text. It also checks that "en" is among Strings.languages.
 */
package com.ixtato.player.desktop

import com.ixtato.player.R
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StringsTest {
    @TempDir lateinit var root: File

    /**
     * Reflects over R.string to map each int field's name to its id, skipping names that start
     * with "$".
     */
    private val ids = R.string::class.java.declaredFields
        .filter { it.type == Int::class.javaPrimitiveType && !it.name.startsWith("$") }
        .associate { it.name to it.getInt(null) }

    /** The ids the code formats, with arguments of the types its callers pass. */
    private val formatted = mapOf(
        R.string.detail_season to arrayOf<Any>("2"),
        R.string.toast_logs_sent to arrayOf<Any>("A1B2"),
        R.string.toast_logs_copied to arrayOf<Any>(12),
        R.string.dl_gb to arrayOf<Any>("1.5"),
        R.string.dl_mb to arrayOf<Any>("12"),
        R.string.dl_running to arrayOf<Any>(40),
        R.string.dl_paused_pct to arrayOf<Any>(41),
        R.string.dl_size_of to arrayOf<Any>("1 MB", "2 GB"),
        R.string.dl_err_space to arrayOf<Any>("500 MB"),
        R.string.dl_episode_short to arrayOf<Any>(3, 7),
        R.string.dl_free to arrayOf<Any>("9 GB"),
        R.string.dev_this_device_title to arrayOf<Any>("Den"),
        R.string.dev_watching to arrayOf<Any>("News 24"),
        R.string.dev_seen to arrayOf<Any>("5 min ago"),
        R.string.dev_ago_min to arrayOf<Any>(5),
        R.string.dev_ago_hours to arrayOf<Any>(6),
        R.string.dev_ago_days to arrayOf<Any>(8),
        R.string.dev_forget_q to arrayOf<Any>("Den"),
        R.string.dev_remove_q to arrayOf<Any>("Den"),
        R.string.rec_minutes to arrayOf<Any>(90),
        R.string.rec_since to arrayOf<Any>("20:15"),
        R.string.rec_until to arrayOf<Any>("21:45"),
        R.string.rec_len_programme to arrayOf<Any>("22:02"),
        R.string.versions_version to arrayOf<Any>("1080p"),
    )

    @Test
    fun everyIdHasAnEnglishText() {
        val ctx = DesktopContext(root, "en")
        for ((name, id) in ids) {
            val text = ctx.getString(id)
            assertTrue(text.isNotBlank(), name)
            // A text equal to the field name counts as a missing text.
            assertNotEquals(name, text, "$name has no text")
        }
    }

    @Test
    fun formattedIdsTakeTheirArguments() {
        val ctx = DesktopContext(root, "en")
        for ((id, args) in formatted) {
            val text = ctx.getString(id, *args)
            args.forEach { assertTrue(it.toString() in text, "$id: $text") }
        }
        // One exact check of the format: 40 gives "Downloading · 40%".
        assertEquals("Downloading · 40%", ctx.getString(R.string.dl_running, 40))
    }

    @Test
    fun unknownLanguageFallsBackToEnglish() {
        // The "sr-Latn" context must return the same cancel label as English.
        assertEquals(
            DesktopContext(root, "en").getString(R.string.btn_cancel),
            DesktopContext(root, "sr-Latn").getString(R.string.btn_cancel),
        )
        assertTrue("en" in Strings.languages)
    }
}
