package com.ixtato.player.desktop

import coil.Images

import com.ixtato.player.PlayerSignals
import com.ixtato.player.core.Diag
import com.ixtato.player.data.AppStateSync
import com.ixtato.player.data.DeviceReport
import com.ixtato.player.data.DownloadStore
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.Graph
import com.ixtato.player.data.LogTail
import com.ixtato.player.playback.Recorder
import com.ixtato.player.playback.RecordingScheduler
import com.ixtato.player.playback.ReminderScheduler

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Starts the app's background services once per desktop session.
 */
object Background {
    /**
     * Guards the whole start-up so a second call within the same process does nothing; it is a
     * plain field with no locking.
     */
    private var started = false

    fun start(ctx: DesktopContext) {
        if (started) return
        started = true

        Images.init(ctx.cacheDir)
        Recorder.init(ctx)

        Downloads.init(
            persist = DownloadStore(ctx),
            dir = { File(DesktopContext.root, "downloads") },
            scope = Graph.appScope,
            fileUri = { it.toPath().toUri().toString() },
        )
        Downloads.start()

        // Runs after Downloads starts and off the caller's thread, so start returns before any
        // schedule is rebuilt.
        Graph.appScope.launch {
            RecordingScheduler.rescheduleAll(ctx)
            ReminderScheduler.rescheduleAll(ctx)
        }
        // Clock changes invalidate scheduled times, so rebuild them.
        Graph.onClockMoved = {
            Graph.appScope.launch {
                RecordingScheduler.rescheduleAll(ctx)
                ReminderScheduler.rescheduleAll(ctx)
            }
        }

        // Diagnostics must never stop start-up, so any failure building the device line is
        // swallowed.
        runCatching { Diag.d("device", DeviceReport.oneLine(ctx)) }

        // A crash mark means the previous run crashed; upload its log to support.
        if (Log.crashMark.isFile) {
            Graph.appScope.launch {
                val c = Graph.activeClient() ?: return@launch
                val id = runCatching { LogTail.uploadToSupport(ctx, c) }.getOrNull()
                // A null result or an "ERR:" reply leaves the crash mark in place, so the upload
                // is retried on the next start.
                if (id != null && !id.startsWith("ERR:")) {
                    // Deleted only after a usable id comes back; the id is then saved to
                    // support_id.txt.
                    Log.crashMark.delete()
                    runCatching { File(ctx.filesDir, "support_id.txt").writeText(id) }
                }
            }
        }

        Graph.appScope.launch(block = BackgroundSyncLoop())
    }

    /** Set by the first [onForeground], the app's opening. */
    private var opened = false

    /** Marks the app as in the foreground and runs due syncs for the active client; at the app's
     *  opening the playlist sync runs only with the "update playlist at start" setting on. */
    fun onForeground() {
        PlayerSignals.appForeground = true
        val opening = !opened
        opened = true
        Graph.appScope.launch {
            // With no active client there is nothing to sync, so the launch simply ends.
            val c = Graph.activeClient() ?: return@launch
            AppStateSync.maybeSync(c)
            if (!opening || Graph.settings.snapshot().syncOnStartup) Graph.syncIfStale(c)
            Graph.refreshEventsIfDue(c)
        }
    }

    fun syncBeforeQuit() {
        // Failures here must not block quitting.
        runCatching { runBlocking(block = SyncStateOnQuit()) }
    }
}
