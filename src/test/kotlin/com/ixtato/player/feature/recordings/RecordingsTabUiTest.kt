/*
 * Drives RecordingsTab headlessly over data put straight into Graph. The first test lists a
 * scheduled recording and a reminder under their sections and removes them with their buttons. The
 * second moves D-pad focus between a recording in progress and a saved one, and checks where focus
 * lands after stopping and after returning from playback. Both start from a fresh DesktopContext
 * in a JUnit temp directory. The second also starts a real Recorder job against StubServer, and
 * always stops it and waits for LiveRecorder to go idle in finally.
 */
package com.ixtato.player.feature.recordings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Recording
import com.ixtato.player.data.Reminder
import com.ixtato.player.data.ScheduledRecording
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.playback.LiveRecorder
import com.ixtato.player.playback.Recorder
import com.ixtato.player.playback.RecordingFiles
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.theme.IxtaToTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Recordings tab without a display: scheduled recordings and reminders list and go. */
@OptIn(ExperimentalTestApi::class)
class RecordingsTabUiTest {
    @TempDir lateinit var root: File

    /**
     * Unlike the player tests this matches whole texts only, so "Chan" does not match "Late News".
     */
    private fun ComposeUiTest.text(s: String) = onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun scheduledAndRemindersListAndAreRemoved() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // One hour ahead, so both the scheduled recording and the reminder stay in the future for
        // the whole test.
        val at = System.currentTimeMillis() + 3_600_000
        runBlocking {
            Graph.init(ctx)
            Graph.recordings.addScheduled(ScheduledRecording("s1", "http://127.0.0.1:9/live/1.ts", "Late News", startAt = at, durationMin = 30, channel = "Chan"))
            Graph.reminders.add(Reminder("r1", 1, "live:1", "http://127.0.0.1:9/live/1.ts", "Chan", null, "Morning Show", at))
        }
        setContent { CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { RecordingsTab(RailFocus()) {} } } }
        fun s(id: Int) = ctx.getString(id)
        // No recording is saved, so the tab first shows its empty-library message.
        waitUntil(timeoutMillis = 30_000) { text(s(R.string.recordings_none)) }
        onNodeWithText(s(R.string.recordings_sec_scheduled)).performClick()
        waitUntil(timeoutMillis = 30_000) { text("Late News") }
        // Cancel on the only scheduled row empties that section, which is what the next wait
        // checks.
        onNodeWithText(s(R.string.btn_cancel)).performClick()
        waitUntil(timeoutMillis = 30_000) { text(s(R.string.recordings_none_scheduled)) }
        onNodeWithText(s(R.string.recordings_sec_reminders)).performClick()
        waitUntil(timeoutMillis = 30_000) { text("Morning Show") }
        // Remove on the only reminder empties the reminders section.
        onNodeWithText(s(R.string.btn_remove)).performClick()
        waitUntil(timeoutMillis = 30_000) { text(s(R.string.recordings_none_reminders)) }
    }

    @Test
    fun downFromTheChipsReachesStopRecordingThenTheSavedRowWhichKeepsTheFocus() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val ctx = DesktopContext(root)
        // A small file on disk gives the saved recording's row a real path.
        val file = File(root, "old.ts").apply { writeBytes(ByteArray(188) { 0x47 }) }
        // New recordings are written under root/rec, inside the temp directory.
        LiveRecorder.placeFor = { RecordingFiles.FolderPlace(File(root, "rec")) }
        runBlocking { Graph.init(ctx); Graph.recordings.add(Recording("old", "Old News", file.path, null)) }
        // Started before composing, so the tab shows a live "Recording now" row above the saved
        // one from the start.
        val id = Recorder.start(LiveRecorder.Request("${StubServer.base}/media/live.ts", "Night Shift", "Chan", "live:6", null))
        try {
            // Play leaves the tab for the player; Back shows it again.
            var shown by mutableStateOf(true)
            // The tab's play callback hides it, as leaving for the player would; setting shown
            // back to true recomposes it.
            setContent { CompositionLocalProvider(LocalContext provides ctx) { IxtaToTheme { if (shown) RecordingsTab(RailFocus()) { shown = false } } } }
            fun s(id: Int) = ctx.getString(id)
            // Polls until the i-th Play button has focus, index 0 being the top row; runCatching
            // turns the failing assertion into false.
            fun focusesPlay(i: Int) = waitUntil(timeoutMillis = 30_000) { runCatching { onAllNodesWithText(s(R.string.recordings_play))[i].assertIsFocused() }.isSuccess }
            // The live row ("Recording now") sits above the saved one; each row's buttons are reached in turn.
            fun key(k: Key) = onNode(isFocused()).performKeyInput { pressKey(k) }
            waitUntil(timeoutMillis = 30_000) { text(s(R.string.rec_stop)) && text("Old News") }
            // Focus starts on the library chip; Down then moves through the rows' buttons.
            onNodeWithText(s(R.string.recordings_sec_library)).requestFocus()
            key(Key.DirectionDown)
            onNodeWithText(s(R.string.rec_stop)).assertIsFocused()
            key(Key.DirectionDown)
            onNodeWithText(s(R.string.recordings_delete)).assertIsFocused()
            // Up from the saved row's button returns to Stop, so focus moves both ways between the
            // rows.
            key(Key.DirectionUp)
            onNodeWithText(s(R.string.rec_stop)).assertIsFocused()
            // Stop recording: the saved recording's row (the newest, first) takes the focus.
            key(Key.Enter)
            focusesPlay(0)
            // Back from playing the old recording: its row has the focus again.
            onAllNodesWithText(s(R.string.recordings_play))[1].performClick()
            waitForIdle()
            shown = true
            // On return, focus goes back to the row that was played.
            focusesPlay(1)
        } finally {
            // Runs even if a step failed; the job may already have been stopped by the Enter
            // above.
            Recorder.stop(id)
            runBlocking { LiveRecorder.awaitIdle() }
        }
    }
}
