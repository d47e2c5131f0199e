package com.ixtato.player.desktop

import com.ixtato.player.data.Graph
import com.ixtato.player.playback.LiveRecorder
import com.ixtato.player.playback.Recorder
import com.ixtato.player.playback.RecordingFiles
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Records a stream through the shared [Recorder] for a given number of seconds, stops it, and
 * checks that what was saved looks like a clean transport stream.
 *
 * Arguments: seconds to record, the stream URL, and optionally a folder to save into.
 * Exits with 1 when nothing was saved, 0 otherwise.
 */
object RecordCheck {
    fun run(args: List<String>) {
        // Seconds must be a whole number, e.g. 30 sleeps 30000 ms.
        val watchSeconds = args[0].toLong()
        val url = args[1]
        Graph.init(DesktopContext.instance)
        Recorder.init(DesktopContext.instance)
        // An optional third argument routes recordings to a scratch folder.
        args.getOrNull(2)?.let { scratch ->
            LiveRecorder.placeFor = { RecordingFiles.FolderPlace(File(scratch)) }
        }

        // Daemon thread so the blocking collector never keeps the process alive after System.exit
        // or main returning.
        Thread { runBlocking { Recorder.messages.collect { println("[record-check] message: $it") } } }
            .apply { isDaemon = true }.start()

        // Snapshot existing recording ids so only recordings made by this run are checked
        // afterwards.
        val before = runBlocking { Graph.recordings.recordings.first() }.map { it.id }.toSet()
        Recorder.start(
            LiveRecorder.Request(
                url = url,
                title = "Check programme",
                channel = "Check channel",
                channelKey = "live:record-check",
                null,
            )
        )
        Thread.sleep(watchSeconds * 1000)
        println("[record-check] after ${watchSeconds}s: ${Recorder.active.value}")

        Recorder.stopAll()
        // Wait up to five seconds for the active recordings to clear.
        val stopped = System.currentTimeMillis()
        // Saved entries may only appear once active clears; the five-second cap keeps a stuck stop
        // from hanging the check.
        while (Recorder.active.value.isNotEmpty() && System.currentTimeMillis() - stopped < 5_000) {
            Thread.sleep(50)
        }
        println("[record-check] stopped in ${System.currentTimeMillis() - stopped} ms")

        // Reads the list once after stopping, so a recording registered later than the wait is
        // reported as nothing saved.
        val saved = runBlocking { Graph.recordings.recordings.first() }.filter { it.id !in before }
        for (recording in saved) {
            val file = File(recording.path)
            // A missing file reads as -1, which fails the 0x47 test below and triggers the
            // warning.
            val firstByte = if (file.isFile) file.inputStream().use { it.read() } else -1
            println(
                "[record-check] saved \"${recording.title}\" (${recording.channel}): " +
                    "${file.length()} bytes (listed ${recording.bytes}), starts with 0x47=${firstByte == 0x47}, " +
                    "whole 188-byte packets=${file.length() % 188 == 0L}, at ${recording.path}"
            )
            // 188 bytes to a packet, each opening with 0x47.
            if (!(file.isFile && firstByte == 0x47)) {
                println("[record-check] WARNING: not a clean transport stream")
            }
        }
        if (saved.isEmpty()) println("[record-check] nothing saved")
        // Exit status reflects only whether something was saved; a malformed stream still exits 0.
        System.exit(if (saved.isEmpty()) 1 else 0)
    }
}
