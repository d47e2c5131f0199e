/*
 * Renders SettingsOverlay without a display, with a DesktopContext supplied as LocalContext, and
 * walks it with Compose test finders. The first test opens each section and sees one of its rows,
 * checks that back returns focus to the section's row, that Edit groups lists synced groups, that
 * search matches rows by keyword, and that turning hide adult off asks for the PIN. The second
 * test makes a kids viewer active and checks that the Parental section and its rows are gone. Data
 * is prepared in runBlocking before setContent, so the overlay starts from stored state.
 */
package com.ixtato.player.feature.settings

import androidx.activity.compose.BackDispatcher
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import com.ixtato.player.data.ViewerStore
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Settings tab without a display, against the stubs/ provider. */
@OptIn(ExperimentalTestApi::class)
class SettingsOverlayUiTest {
    @TempDir lateinit var root: File

    /**
     * True when at least one node shows exactly this text right now; it does not wait.
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 30 s. If s is not on screen, it scrolls settings-list to a node with that
     * text; runCatching absorbs the failure when there is no such list or match, so polling
     * continues. Since && binds tighter than ||, a successful scroll only counts when the text is
     * then visible.
     */
    private fun ComposeUiTest.see(s: String) = waitUntil(timeoutMillis = 30_000) {
        text(s) || runCatching { onNodeWithTag("settings-list").performScrollToNode(hasText(s)) }.isSuccess && text(s)
    }

    /**
     * runOnIdle dispatches back once Compose is idle, so the navigation lands between frames.
     */
    private fun ComposeUiTest.back() = runOnIdle { BackDispatcher.back() }

    @Test
    fun everySectionShowsItsRowsAndSearchAndPinWork() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
            // Syncing first stores the provider's groups, which Edit groups must list further
            // down.
            Graph.runSync(Graph.activeClient()!!, quiet = true)
            // A stored PIN with hide adult on is what makes the last step ask for the PIN.
            Graph.settings.setPin("1234")
            Graph.settings.setHideAdult(true)
        }
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                IxtaToTheme { SettingsOverlay(RailFocus(), {}, { _, _ -> }) }
            }
        }
        fun s(id: Int) = ctx.getString(id)
        // Each pair names a section and a row found only inside it, so seeing the row shows the
        // right section opened.
        val rows = listOf(
            Sec.PLAYBACK to R.string.settings_buffer, Sec.AUDIO_SUBS to R.string.settings_preferred_audio,
            Sec.CHANNELS to R.string.settings_sort_channels_by, Sec.GUIDE to R.string.settings_time_shift,
            Sec.DESIGN to R.string.settings_24h_time, Sec.PLAYLISTS to R.string.btn_add_via_code,
            Sec.ACCOUNT to R.string.account_username, Sec.PARENTAL to R.string.settings_lock_on_open,
            Sec.RECORDINGS to R.string.settings_save_to_smb, Sec.STARTUP to R.string.settings_startup_page,
            Sec.ADVANCED to R.string.settings_custom_user_agent, Sec.ABOUT to R.string.settings_check_updates,
        )
        for ((sec, row) in rows) {
            see(s(sec.label))
            onNodeWithText(s(sec.label)).performClick()
            see(s(row))
            back()
            // Waiting for the row to vanish confirms that back closed the section before the next
            // one is clicked.
            waitUntil(timeoutMillis = 30_000) { !text(s(row)) }
        }
        // Back from a section puts the focus on that section's row.
        onNodeWithText(s(Sec.GUIDE.label)).performClick()
        see(s(R.string.settings_time_shift))
        back()
        // Focus is confirmed by a node that both carries the Guide label and is focused.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(s(Sec.GUIDE.label)) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Channels › Edit groups lists the playlist's groups.
        see(s(Sec.CHANNELS.label))
        onNodeWithText(s(Sec.CHANNELS.label)).performClick()
        see(s(R.string.settings_edit_groups))
        onNodeWithText(s(R.string.settings_edit_groups)).performClick()
        see("Sports")
        // The first back closes Edit groups and the second closes Channels.
        back(); back()

        // A word of a row's keywords finds it.
        see(s(R.string.settings_search))
        onNodeWithText(s(R.string.settings_search)).performClick()
        onNodeWithTag("settings-search").performTextInput("stutter")
        see(s(R.string.settings_buffer))
        val found = listOf(
            "numbers" to R.string.settings_show_channel_numbers, "icons" to R.string.settings_show_channel_logos,
            "fhd" to R.string.settings_show_quality_badges, "m3u8" to R.string.settings_live_format,
            "check live" to R.string.settings_check_live_every, "asleep" to R.string.still_setting,
        )
        for ((q, row) in found) {
            // The field is cleared before each query so earlier text does not narrow the next
            // search.
            onNodeWithTag("settings-search").performTextClearance()
            onNodeWithTag("settings-search").performTextInput(q)
            see(s(row))
        }
        back()

        // Turning "hide adult" off asks the PIN: a wrong one refuses, the right one goes through.
        see(s(Sec.PARENTAL.label))
        onNodeWithText(s(Sec.PARENTAL.label)).performClick()
        see(s(R.string.settings_hide_adult))
        fun pin(digits: String) {
            onNodeWithText(s(R.string.settings_hide_adult)).performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("pin").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("pin").performTextInput(digits)
            onNodeWithText(s(R.string.btn_ok)).performClick()
        }
        // A wrong PIN closes the dialog and leaves hideAdult true in the store.
        pin("0000")
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("pin").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { Graph.settings.snapshot().hideAdult })
        pin("1234")
        // With the right PIN the change goes through; the Graph value is polled because it updates
        // after the store write.
        waitUntil(timeoutMillis = 30_000) { !Graph.hideAdultSetting }
    }

    @Test
    fun kidsViewerHasNoParentalSection() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        runBlocking {
            Graph.init(ctx)
            Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
            Graph.viewers.add("Kid", true, ViewerStore.COLORS[1]).also { Graph.viewers.setActive(it.id) }
            // The kids flag on Graph updates after setActive, so it is polled before the screen is
            // built.
            withTimeout(5_000) { while (!Graph.activeViewerIsKids) delay(20) }
        }
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                IxtaToTheme { SettingsOverlay(RailFocus(), {}, { _, _ -> }) }
            }
        }
        // Recordings is awaited first so the list has rendered before Parental's absence is
        // checked; otherwise the check could pass on an empty screen.
        see(ctx.getString(Sec.RECORDINGS.label))
        assertFalse(text(ctx.getString(Sec.PARENTAL.label)))
        // Nor does search find its rows.
        onNodeWithText(ctx.getString(R.string.settings_search)).performClick()
        onNodeWithTag("settings-search").performTextInput("pin")
        // Seeing this row shows the search for "pin" ran and found rows in other sections, while
        // the settings_lock_on_open row from Parental stays hidden.
        see(ctx.getString(R.string.settings_channel_load_timeout))
        assertFalse(text(ctx.getString(R.string.settings_lock_on_open)))
    }
}
