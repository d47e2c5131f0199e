/*
 * Tests that ReminderScheduler and RecordingScheduler act at their wall-clock times. A reminder is
 * emitted on due one minute before its programme. A reminder already inside that minute is still
 * delivered after rescheduleAll. A scheduled recording starts at its start, saves a non-empty
 * file, and leaves the scheduled list.
 */
package com.ixtato.player.playback

import com.ixtato.player.data.Graph
import com.ixtato.player.data.Recording
import com.ixtato.player.data.Reminder
import com.ixtato.player.data.ScheduledRecording
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Reminders and scheduled recordings fire at their time. */
class SchedulersTest {
    @TempDir lateinit var root: File

    @Test
    fun aReminderFiresAMinuteBeforeTheProgramme() = runBlocking {
        val ctx = DesktopContext(root)
        // A start 61 s ahead puts the due time 1 s from now, well inside the 10 s wait.
        val startAt = System.currentTimeMillis() + 60_000 + 1_000
        val r = Reminder("r1", 101, "live:101", "u", "Chan", null, "News", startAt)
        // Started undispatched, so the collector is listening before schedule runs.
        val due = async(start = CoroutineStart.UNDISPATCHED) { ReminderScheduler.due.first() }
        ReminderScheduler.schedule(ctx, r)
        assertEquals(r, withTimeout(10_000) { due.await() })
        // This proves the reminder did not fire before the one-minute mark.
        assertTrue(System.currentTimeMillis() >= startAt - 60_000)
    }

    @Test
    fun aReminderDueAtStartWaitsForTheWindow() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        // A start 30 s ahead already lies inside the minute before the programme.
        val r = Reminder("r2", 101, "live:101", "u", "Chan", null, "News", System.currentTimeMillis() + 30_000)
        Graph.reminders.add(r)
        ReminderScheduler.rescheduleAll(ctx)
        delay(1_000)
        // The collector subscribes only after the 1 s pause, and the reminder must still arrive
        // within 10 s.
        assertEquals(r, withTimeout(10_000) { ReminderScheduler.due.first() })
    }

    @Test
    fun aScheduledRecordingRecordsFromItsStart() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        val saved = CopyOnWriteArrayList<Recording>()
        LiveRecorder.onSaved = { saved += it }
        LiveRecorder.placeFor = { RecordingFiles.FolderPlace(File(root, "rec")) }
        val now = Graph.nowMs()
        val s = ScheduledRecording("s1", "${StubServer.base}/live/${StubServer.USER}/${StubServer.PASS}/101.ts", "News",
            startAt = now + 2_000, durationMin = 1, channel = "Chan", channelKey = "live:101", endAt = now + 5_000)
        Graph.recordings.addScheduled(s)
        RecordingScheduler.schedule(ctx, s)
        // Polls every 50 ms, and single() fails if more than one recording was saved.
        val rec = withTimeout(30_000) { while (saved.isEmpty()) delay(50); saved.single() }
        // At most 200 ms before the scheduled start is tolerated.
        assertTrue(rec.startedAt >= s.startAt - 200, "started ${rec.startedAt - s.startAt} ms from its start")
        assertTrue(File(rec.path).length() > 0)
        assertTrue(Graph.recordings.scheduledNow().none { it.id == "s1" })
    }
}
