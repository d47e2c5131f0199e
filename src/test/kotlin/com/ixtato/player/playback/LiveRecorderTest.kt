/*
 * Checks LiveRecorder against streams served by StubServer: each test sets the recorder's shared
 * hooks, starts recordings, waits until the recorder is idle, then inspects the files reported
 * through onSaved. setUp routes every saved Recording into one list and sets a long retry pause.
 * tearDown puts back the clock captured when the test instance was built. placeFor is not
 * restored, so each test sets its own before starting.
 */
package com.ixtato.player.playback

import com.ixtato.player.data.Recording
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.testing.StubServer
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Recordings of the provider stand-in's streams into a folder. */
class LiveRecorderTest {
    @TempDir lateinit var dir: File
    /**
     * Copy-on-write lets the callback append while record takes a snapshot with toList.
     */
    private val saved = CopyOnWriteArrayList<Recording>()
    /**
     * Captured before any test replaces it, so tearDown can undo a fixed clock.
     */
    private val clock = LiveRecorder.clock

    /**
     * Reads the same resource the recorder fetches, giving an independent expected copy.
     */
    private fun bytes(path: String) = URI("${StubServer.base}$path").toURL().readBytes()

    @BeforeEach
    fun setUp() {
        LiveRecorder.onSaved = { saved += it }
        // A plain stream that ended is asked again only after this pause; the tests stop first.
        LiveRecorder.retryPauseMs = 60_000
    }

    @AfterEach
    fun tearDown() {
        LiveRecorder.clock = clock
    }

    /** Records [path] until it ends, or stops it after [stopAfterMs]. */
    private fun record(path: String, stopAfterMs: Long? = null): List<Recording> = runBlocking {
        // Cleared per call, so a second recording in one test returns only its own parts.
        saved.clear()
        val id = LiveRecorder.start(LiveRecorder.Request("${StubServer.base}$path", "News", "Chan", "live:$path", null))
        // With no stopAfterMs only awaitIdle runs, so the stream must end on its own; withTimeout
        // fails the test after 30 seconds either way.
        withTimeout(30_000) {
            stopAfterMs?.let { delay(it); LiveRecorder.stop(id) }
            LiveRecorder.awaitIdle()
        }
        saved.toList()
    }

    @Test
    fun aTransportStreamIsSavedByteForByteInNamedParts() {
        val at = 1_700_000_000_000L
        // A fixed clock makes RecordingPlan.fileName below produce the same name the recorder
        // used.
        LiveRecorder.clock = { at }
        LiveRecorder.placeFor = { RecordingFiles.FolderPlace(dir, partLimit = 500_000) }
        val source = bytes("/media/live.ts")
        val parts = record("/media/live.ts", stopAfterMs = 4_000)

        val first = RecordingPlan.fileName("Chan", "News", at)
        assertEquals(listOf(first, first.replace(".ts", " - part 2.ts"), first.replace(".ts", " - part 3.ts")),
            parts.map { File(it.path).name })
        assertEquals(listOf("News (1)", "News (2)", "News (3)"), parts.map { it.title })
        // Joining the parts in save order must give back the source exactly, so no bytes are lost
        // or repeated at a split.
        assertArrayEquals(source, parts.flatMap { File(it.path).readBytes().toList() }.toByteArray())
        // The same name again, in the same folder, is told apart.
        assertEquals(first.replace(".ts", " (2).ts"), File(record("/media/live.ts", stopAfterMs = 2_000).first().path).name)
    }

    @Test
    fun anEncryptedHlsStreamIsSavedDecrypted() {
        LiveRecorder.placeFor = { RecordingFiles.FolderPlace(dir) }
        val playlist = String(bytes("/media/hls/index.m3u8"))
        // The URI attribute is a path, fetched through the same base URL.
        val key = bytes(Regex("""URI="([^"]+)"""").find(playlist)!!.groupValues[1])
        // Each pair of hex digits becomes one byte, so 32 digits give a 16-byte IV; for example
        // "0a" becomes 10.
        val iv = Regex("""IV=0x([0-9a-fA-F]{32})""").find(playlist)!!.groupValues[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Every segment is decrypted on its own with the same key and IV, and the plaintexts are
        // concatenated in playlist order.
        val expected = playlist.lines().filter { it.endsWith(".ts") }.flatMap { seg ->
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                doFinal(bytes(seg)).toList()
            }
        }.toByteArray()

        // The playlist ends (#EXT-X-ENDLIST), so the recording ends by itself.
        val rec = record("/media/hls/index.m3u8").single()
        assertArrayEquals(expected, File(rec.path).readBytes())
        assertEquals(0x47, expected[0].toInt())
    }

    @Test
    fun recordingsPublishingAtOnceKeepEachOthersEntries() {
        LiveRecorder.placeFor = { RecordingFiles.FolderPlace(dir) }
        val end = 1_000_000_000L
        // A closed port: each session's connection is refused and it waits out the retry pause.
        // Each start has its own time, so no two session ids are the same.
        val ids = (1..200).map { n ->
            LiveRecorder.clock = { n.toLong() }
            LiveRecorder.start(LiveRecorder.Request("http://127.0.0.1:1/$n", "News", "Chan $n", "live:$n", null, endAt = end))
        }
        val rounds = 30
        // Eight workers (200 ids in chunks of 25) plus the test thread; the first await opens a
        // round and the second closes it before the check.
        val gate = CyclicBarrier(9)
        val workers = ids.chunked(25).map { mine ->
            thread { repeat(rounds) { r -> gate.await(); mine.forEach { LiveRecorder.endEarlier(it, end - r - 1) }; gate.await() } }
        }
        try {
            repeat(rounds) { r ->
                gate.await(); gate.await()
                // Round r sets every end to end - r - 1, which is earlier each round; a lost
                // concurrent update would leave an older endAt or drop an id.
                assertEquals(ids.associateWith { end - r - 1 }, LiveRecorder.active.value.associate { it.id to it.endAt })
            }
        } finally {
            // reset breaks the barrier, so workers still waiting throw and join returns even after
            // a failed assertion.
            gate.reset(); workers.forEach { it.join() }
            LiveRecorder.stopAll(); runBlocking { LiveRecorder.awaitIdle() }
        }
    }
}
