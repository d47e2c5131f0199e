/*
 * Runs the Recordings tab's background jobs without UI against StubServer. It covers scheduling
 * with its rejection messages, a scheduled recording that starts, writes into the chosen folder
 * and is deleted along with its file, the shutdown hook order, and downloads moving through pause,
 * resume, cancel and completion. Each test builds the shared Graph on a fresh DesktopContext in a
 * JUnit temp directory. The recording test connects LiveRecorder.onSaved to Graph.recordings, so a
 * finished file appears in the recordings list.
 */
package com.ixtato.player.feature.recordings

import com.ixtato.player.R
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.data.DownloadItem
import com.ixtato.player.data.DownloadPersist
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.settings.SetRecordingFolder
import com.ixtato.player.playback.LiveRecorder
import com.ixtato.player.playback.Recorder
import com.ixtato.player.playback.RecordingScheduler
import com.ixtato.player.testing.StubServer
import java.io.File
import jcifs.context.SingletonContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Recordings tab's jobs against the provider stand-in. */
class RecordingsJobsTest {
    @TempDir lateinit var root: File

    @Test
    fun aScheduledRecordingRecordsIntoTheFolderAndDeletes() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        val client = Graph.activeClient()!!
        val folder = File(root, "Recordings")
        // Sets folder as the recording destination, running with this coroutine scope; the empty
        // lambda ignores its callback.
        SetRecordingFolder(folder, {}, ctx).invoke(this)
        Recorder.init(ctx)
        LiveRecorder.onSaved = { Graph.recordings.add(it) }
        val ch = LiveStream(name = "Stub News HD", streamId = 101)

        val now = Graph.nowMs()
        // A start one minute in the past is refused with the future-time message. One hour ahead
        // is accepted. The same start and length again is refused as a duplicate.
        assertEquals(R.string.recordings_future_time, scheduleManual(ctx, client, ch, now - 60_000, RecordingPlan.Length.MIN30))
        assertEquals(R.string.toast_recording_scheduled, scheduleManual(ctx, client, ch, now + 3_600_000, RecordingPlan.Length.HOUR1))
        assertEquals(R.string.rec_already_scheduled, scheduleManual(ctx, client, ch, now + 3_600_000, RecordingPlan.Length.HOUR1))
        val later = Graph.recordings.scheduledNow().single()
        // HOUR1 is stored as 60 minutes on the scheduled entry.
        assertEquals(60, later.durationMin)
        RecordingScheduler.unschedule(ctx, later.id)
        assertTrue(Graph.recordings.scheduledNow().isEmpty())

        // Scheduled only 2 seconds ahead so the recording starts within the timeout.
        assertEquals(R.string.toast_recording_scheduled, scheduleManual(ctx, client, ch, Graph.nowMs() + 2_000, RecordingPlan.Length.MIN30))
        // Waits for the one active job that has written bytes; single fails if more than one job
        // is running.
        val running = withTimeout(30_000) { Recorder.active.first { l -> l.any { it.bytes > 0 } }.single() }
        Recorder.stop(running.id)
        // Stopping returns before the file is saved, so the test waits for the recorder to go
        // idle; onSaved has then added the recording.
        withTimeout(30_000) { LiveRecorder.awaitIdle() }
        val rec = withTimeout(10_000) { Graph.recordings.recordings.first { it.isNotEmpty() }.single() }
        val file = File(rec.path)
        // The file lands directly in the chosen folder, not in a subfolder.
        assertEquals(folder.absoluteFile, file.parentFile.absoluteFile)
        assertTrue(file.length() > 0)
        assertTrue(Graph.recordings.scheduledNow().isEmpty())
        Graph.recordings.remove(rec.id)
        // Removing a recording also deletes its file.
        assertFalse(file.exists())
        assertTrue(Graph.recordings.recordings.first().isEmpty())
    }

    @Test
    fun onQuitTheShareStaysOpenUntilRecordingsAreSaved() {
        Recorder.init(DesktopContext(root))
        // Recorder's hook closes jcifs after saving; jcifs' own hook would cut the share's file meanwhile.
        assertFalse(Runtime.getRuntime().removeShutdownHook(SingletonContext.getInstance()))
    }

    @Test
    fun downloadsPauseResumeCancelAndDelete() = runBlocking {
        Graph.init(DesktopContext(root))
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        val client = Graph.activeClient()!!
        // Loads nothing and keeps nothing, so the queue starts empty and no state carries over to
        // other tests.
        val store = object : DownloadPersist {
            override suspend fun load() = emptyList<DownloadItem>()
            override suspend fun save(items: List<DownloadItem>) {}
            override suspend fun loadOff() = emptySet<String>()
            override suspend fun saveOff(pids: Set<String>) {}
        }
        Downloads.init(store, { File(root, "downloads") }, Graph.appScope)
        // Waits until the list holds the id, then returns that single entry; single fails if the
        // id appears twice.
        suspend fun item(id: String) = withTimeout(10_000) { Downloads.items.first { l -> l.any { it.id == id } } }.single { it.id == id }
        Downloads.downloadFilm(client, 201, "mp4", "Big Buck Stub", null, null)
        Downloads.downloadFilm(client, 202, "mp4", "Big Buck Stub #2", null, null)
        // idOf builds the download id from the profile id and the "movie:<id>" key, matching what
        // downloadFilm queued.
        val a = Downloads.idOf(client.profile.id, "movie:201")
        val b = Downloads.idOf(client.profile.id, "movie:202")

        // Both films are paused or removed before Downloads.start runs, so these steps act on
        // queued items. A user pause is recorded with reason "user".
        Downloads.pause(a)
        assertEquals("paused" to "user", item(a).let { it.state to it.reason })
        Downloads.remove(b)
        assertTrue(Downloads.items.value.none { it.id == b })
        Downloads.resume(a)
        // Resuming puts the item back to "queued".
        assertEquals("queued", item(a).state)
        Downloads.start()
        val done = withTimeout(60_000) { Downloads.items.first { l -> l.any { it.id == a && it.isDone } } }.single { it.id == a }
        assertTrue(done.size > 0)
        // The recorded size equals the bytes on disk, so the whole file was written.
        assertEquals(done.size, File(done.path).length())
        Downloads.remove(a)
        assertTrue(Downloads.items.value.isEmpty())
        // Removing a finished download deletes its file too.
        assertFalse(File(done.path).exists())
    }
}
