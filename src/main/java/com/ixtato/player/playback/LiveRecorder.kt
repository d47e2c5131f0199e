package com.ixtato.player.playback

import com.ixtato.player.BuildConfig
import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.OwnDns
import com.ixtato.player.data.Graph
import com.ixtato.player.data.PlaybackUse
import com.ixtato.player.data.Recording
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.StreamTagStore
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Records live streams to disk in the background:
 *  - a plain HTTP stream is copied byte for byte;
 *  - HLS (media or master) is followed segment by segment ([HlsCursor]), AES-128 is decrypted;
 *  - a clear refusal on the first attempt stops the recording with a message;
 *  - after [MAX_FAILS] attempts in a row without new data the recording gives up.
 */
object LiveRecorder {
    data class Active(
        val id: String, val title: String, val channel: String, val channelKey: String?, val icon: String?,
        val startedAt: Long, val endAt: Long, val bytes: Long, val path: String?,
        /** Stream address — lets a stream that is playing find its recording. */
        val url: String = "",
    )

    /** A destination a session writes into; the recording goes into numbered parts there. */
    interface Place {
        /** Opens the next part file. */
        fun create(name: String): Opened
        /** Largest size of one part file; a longer recording continues in the next part. */
        val partLimit: Long get() = Long.MAX_VALUE

        /** True once the destination itself can no longer be written to. */
        fun gone(): Boolean = false

        /** A message to show when this place is used; null for none. */
        val notice: Int? get() = null
    }
    class Opened(val path: String, val out: OutputStream)
    /**
     * One user request. [channelKey]/[url] identify which live stream this is; they decide
     * whether a channel is already being recorded.
     */
    data class Request(
        val url: String, val title: String, val channel: String, val channelKey: String?, val icon: String?,
        val endAt: Long = 0L, val scheduledId: String? = null,
    )

    /** How it ended. */
    private enum class Outcome { STOPPED, DROPPED, REFUSED, ENDED }

    /** Resolves where a new recording is written. */
    var placeFor: () -> Place = { RecordingPlan.place(runBlocking { Graph.settings.snapshot() }, Graph.appContext) }
    var onSaved: suspend (Recording) -> Unit = { Graph.recordings.add(it) }
    var clock: () -> Long = { Graph.nowMs() }
    /** Base pause between reconnect attempts after a drop. */
    var retryPauseMs: Long = 3000

    /** Downloads through OwnDns. */
    var http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true).dns(OwnDns.Default).build()

    /**
     * Headers for every request of a recording: the playback user agent and the headers
     * of the stream's tag, or only the user agent if those cannot be read.
     */
    var headersFor: (String) -> Map<String, String> = { url ->
        val ua = Graph.userAgent.ifBlank { "IxtaToPlayer/${BuildConfig.VERSION_NAME}" }
        runCatching {
            StreamTagStore.headers(StreamTagStore.forUrl(url), ua)
        }.getOrElse { mapOf("User-Agent" to ua) }
    }

    private val _active = MutableStateFlow<List<Active>>(emptyList())
    val active: StateFlow<List<Active>> = _active.asStateFlow()

    /** Transient UI messages. */
    private val _messages = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val messages = _messages.asSharedFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Running sessions by id. */
    private val sessions = ConcurrentHashMap<String, Session>()

    /** The entry in [list] that records this channel key or stream address, if any. */
    fun of(list: List<LiveRecorder.Active>, key: String?, url: String?): LiveRecorder.Active? =
        list.firstOrNull { (key != null && it.channelKey == key) || (url != null && it.url == url) }

    /** The active recording of this channel key or stream address, if any. */
    fun recording(key: String?, url: String? = null): Active? =
        sessions.values.firstOrNull { (key != null && it.req.channelKey == key) || (url != null && it.req.url == url) }
            ?.let { s -> _active.value.firstOrNull { it.id == s.id } }

    /** Moves the end of a timed recording to an earlier time; open-ended ones are left alone. */
    fun endEarlier(id: String, at: Long) {
        val s = sessions[id] ?: return
        // A new end is applied only when it is earlier; it cannot turn an open-ended recording
        // into a timed one.
        if (s.endAt == 0L || at >= s.endAt) return
        s.endAt = at
        publish(s)
    }

    /**
     * Start (or join) a recording of [Request.channelKey]/[Request.url]. A running one of the
     * same stream takes the request over and its end is extended, unless it ends within 5 s;
     * then the new session starts once the old one has finished. Returns the session id.
     */
    @Synchronized
    fun start(req: Request): String {
        val now = clock()
        /** A running session that ends too soon to take the request over. */
        var handOver: Session? = null
        val running = sessions.values.firstOrNull {
            (req.channelKey != null && it.req.channelKey == req.channelKey) || it.req.url == req.url
        }
        if (running != null) {
            // Join when either side is open-ended or the running one has more than 5 s left; e.g.
            // at now = 100000 a running end of 104000 is too close, so the new session waits for
            // it instead.
            if (req.endAt == 0L || running.endAt == 0L || running.endAt > now + 5000L) {
                // An open-ended request makes the running session open-ended; a timed one only
                // pushes a timed end later, never earlier, and never shortens an open-ended one.
                if (req.endAt == 0L) running.endAt = 0L else if (running.endAt != 0L) running.endAt = max(running.endAt, req.endAt)
                publish(running); return running.id
            }
            // The new session is created now but waits for this one's job, so two writers never
            // record the same stream at once.
            handOver = running
        }
        // Ids combine the start time with a four-digit random number, so two starts in the same
        // millisecond are unlikely to collide.
        val s = Session("rec-$now-${(1000..9999).random()}", req, now)
        sessions[s.id] = s
        publish(s)
        val before = handOver
        // The job is assigned after the session is published, so a stop in between finds a session
        // without a job; run still checks the stopped flag first.
        // The earlier recording stops and saves its file before this one starts.
        s.job = scope.launch(block = LiveRecorderRunAfterPrevious(before, s))
        return s.id
    }

    fun stop(id: String) { sessions[id]?.stop() }
    fun stopAll() { sessions.values.forEach { it.stop() } }

    /** Waits until all recordings have finished. */
    suspend fun awaitIdle() { sessions.values.mapNotNull { it.job }.forEach { it.join() } }

    /** State of one running recording. */
    internal class Session(val id: String, val req: Request, val startedAt: Long) {
        @Volatile var stopped = false     // user stop
        @Volatile var call: Call? = null  // cancelled on stop so a blocked read returns at once
        @Volatile var endAt: Long = req.endAt  // 0 = open-ended; can be extended by a joining request
        var job: Job? = null
        var writer: Writer? = null
        val cursor = HlsCursor()
        var lastMap: String? = null
        /** Downloaded AES keys by key address, per session. */
        val keys = HashMap<String, ByteArray>()
        fun stop() { stopped = true; call?.cancel() }
    }

    /** One recording file. */
    class Part(val path: String, val openedAt: Long) { var bytes = 0L }

    /** A failure writing to the destination, as opposed to reading the source. */
    private class LocalWriteError(cause: IOException) : IOException(cause)

    /**
     * Writes a recording into numbered part files at [place]. Destination failures are
     * thrown as [LocalWriteError].
     */
    internal class Writer(
        private var place: Place,
        private val name: String,
        private val clock: () -> Long,
        private val onProgress: () -> Unit,
    ) {
        val parts = ArrayList<Part>()
        var total = 0L; private set
        private var out: OutputStream? = null
        private var shownAt = 0L; private var shownTime = 0L

        fun write(b: ByteArray) = write(b, 0, b.size)

        fun write(b: ByteArray, off: Int, len: Int) {
            var o = off
            var left = len
            while (left > 0) {
                val cur = out ?: open()
                val part = parts.last()
                // Rotate before a part would exceed the place's limit.
                val room = (place.partLimit - part.bytes).coerceAtLeast(0)
                // A full part is closed and the loop reopens, which creates the next numbered part
                // on the following pass.
                if (room == 0L) { closeCurrent(); continue }
                val hop = min(room, left.toLong()).toInt()
                // A failure here is the destination's, not the source's.
                try { cur.write(b, o, hop) } catch (e: IOException) { throw LocalWriteError(e) }
                part.bytes += hop; total += hop; o += hop; left -= hop
            }
            val now = java.lang.System.currentTimeMillis()
            // Report progress after about a megabyte or two seconds.
            if (total - shownAt > 1_000_000 || now - shownTime > 2000) { shownAt = total; shownTime = now; onProgress() }
        }

        private fun open(): OutputStream {
            // Failing to open the next part is a destination failure as well.
            val f = try { place.create(RecordingPlan.partName(name, parts.size + 1)) }
                catch (e: IOException) { throw LocalWriteError(e) }
            // The part is added to parts before any byte is written, so it appears in progress
            // reports at once; finish filters it out if it stays empty.
            parts += Part(f.path, clock()); out = f.out; onProgress(); return f.out
        }

        private fun closeCurrent() {
            val o = out ?: return
            out = null
            // Flush before close so nothing buffered is lost.
            try { o.flush(); o.close() } catch (e: IOException) { throw LocalWriteError(e) }
        }

        /** Closes the current part, if there is one; errors are ignored. */
        fun close() { runCatching { closeCurrent() } }

        /** Continues writing at another place, starting with a new part. */
        fun moveTo(p: Place) { runCatching { closeCurrent() }; out = null; place = p }
    }

    private fun publish(s: Session) {
        val w = s.writer
        // The first part's path stands for the recording.
        val first = w?.parts?.firstOrNull()?.path
        val a = Active(s.id, s.req.title, s.req.channel, s.req.channelKey, s.req.icon, s.startedAt, s.endAt,
            w?.total ?: 0L, first, s.req.url)
        // The entry is replaced rather than appended, so the list holds one entry per session id.
        _active.update { list -> list.filterNot { it.id == s.id } + a }
    }

    /** Attempts in a row without new data after which a recording gives up. */
    private const val MAX_FAILS = 6
    internal fun timeUp(s: Session) = s.endAt > 0 && clock() >= s.endAt

    internal suspend fun run(s: Session) {
        // Resolved once: every part of this recording goes to the same place.
        val place0 = runCatching { placeFor() }.getOrElse { _messages.tryEmit(559); finish(s, null); return }
        var place = place0
        place.notice?.let { _messages.tryEmit(it) }
        val w = Writer(place, RecordingPlan.fileName(s.req.channel, s.req.title, s.startedAt), clock,
            onProgress = { publish(s) })
        s.writer = w
        PlaybackUse.report(s, s.req.url)
        // Cuts a blocked read once the end time has passed.
        val timer = scope.launch(block = LiveRecorderStopWhenTimeUp(s))
        // Every exit, stop or failure, releases the stream and saves what was written.
        try {
        var fails = 0; var moves = 0
        while (true) {
            if (s.stopped || timeUp(s)) break
            val before = w.total
            // A LocalWriteError is caught before the general IOException case because it is itself
            // an IOException; in the other order every destination failure would count as a plain
            // drop.
            val outcome = try { connect(s, w) }
                // The destination failed: if it is gone, try once to resolve a new one.
                catch (e: LocalWriteError) {
                    // A new place is tried only once per recording and only when the current one
                    // reports it is gone; a replacement that is also gone is not used.
                    val fix = if (moves == 0 && place.gone()) runCatching { placeFor() }.getOrNull()?.takeIf { !it.gone() }
                        else null
                    // After a move, the next attempt writes into a new part at the new place, and
                    // the written total still counts, so the failure streak is not reset by the
                    // move.
                    if (fix != null) { moves++; place = fix; w.moveTo(fix); _messages.tryEmit(573); Outcome.DROPPED }
                    else { _messages.tryEmit(if (place.gone()) 597 else 554); Outcome.REFUSED }
                }
                catch (e: java.io.IOException) { Outcome.DROPPED }
                catch (e: Exception) { Diag.d("record", "failed: ${e.javaClass.simpleName} ${e.message}"); Outcome.DROPPED }
            // REFUSED — no retrying against a refusal; ENDED — the stream announced its end.
            if (outcome == Outcome.REFUSED || outcome == Outcome.ENDED || s.stopped || timeUp(s)) break
            // Any new data resets the streak.
            fails = if (w.total > before) 0 else fails + 1
            if (fails >= MAX_FAILS) {
                // A different message when nothing was ever written.
                _messages.tryEmit(if (w.total == 0L) 559 else 595); break
            }
            // The pause grows with the streak and is capped at four times the base: with 3000 ms
            // that is 3, 6, 9, 12, then 12 s.
            pause(s, retryPauseMs * fails.coerceAtLeast(1).coerceAtMost(4))
        }
        } finally { timer.cancel(); PlaybackUse.report(s, null); finish(s, w) }
    }

    /** Closes the writer, saves the written parts and removes the session. */
    private fun finish(s: Session, w: Writer?) {
        runCatching { w?.close() }
        // A part that never received a byte is not saved.
        val parts = (w?.parts ?: emptyList()).filter { it.bytes > 0 }
        val endedAt = clock()
        runCatching {
            // onSaved is a suspend function but finish is not, so it blocks here; a failing save
            // abandons the remaining parts but the session is still removed.
            runBlocking(block = LiveRecorderSaveParts(parts, LiveRecorder, s, endedAt))
        }
        sessions.remove(s.id)
        _active.update { list -> list.filterNot { it.id == s.id } }
    }

    /** A pause that Stop can interrupt within 250 ms. */
    private suspend fun pause(s: Session, ms: Long) {
        var left = ms
        // Each step is at most 250 ms, so a stop or the end time is noticed within that time.
        while (left > 0 && !s.stopped && !timeUp(s)) { delay(minOf(left, 250)); left -= 250 }
    }

    /** One connection; follows the playlist if it's an HLS stream. [Outcome] tells how it ended. */
    private fun connect(s: Session, w: Writer): Outcome {
        val url = withAlt(s.req.url)
        s.call = http.newCall(request(url))
        if (s.stopped) return Outcome.STOPPED   // Stop arrived before the connection opened
        // The call is stored before execute so stop can cancel it; if stop came after the check,
        // cancel still makes execute or the read throw.
        s.call!!.execute().use { resp ->
            if (!resp.isSuccessful) return refused(resp, w.total == 0L)
            val body = resp.body ?: return Outcome.DROPPED
            val src = body.source()
            // Content type first, then a playlist signature in the first bytes.
            val ct = resp.header("Content-Type")
            val isHls = ct?.contains("mpegurl", ignoreCase = true) == true ||
                (src.request(7) && Hls.looksLikePlaylist(src.peek().readUtf8(min(src.buffer.size, 32L))))
            // The playlist is parsed against the final address after redirects, so relative
            // segment addresses resolve correctly.
            if (isHls) return followHls(s, w, body.string(), resp.request.url.toString())
            // Plain stream: copy bytes until a stop, the end time or a drop.
            val buf = ByteArray(64 * 1024)
            while (!s.stopped && !timeUp(s)) {
                val n = src.read(buf)
                // A plain stream that closes is treated as a drop, never as the end, because a
                // live stream has no natural end.
                if (n < 0) return Outcome.DROPPED        // drop → to failure counter
                w.write(buf, 0, n)
            }
            return Outcome.STOPPED
        }
    }

    /** HLS: picks a variant, then writes new segments on every playlist reload until the stream ends. */
    private fun followHls(s: Session, w: Writer, firstText: String, firstUrl: String): Outcome {
        var pl = Hls.parse(firstText, firstUrl)
        var plUrl = firstUrl
        if (pl is Hls.Playlist.Master) {
            val v = Hls.best(pl) ?: return Outcome.DROPPED
            val (t, u) = fetchText(s, v.uri)
            plUrl = u
            pl = Hls.parse(t, u)
        }
        var media = pl as? Hls.Playlist.Media ?: return Outcome.DROPPED
        while (!s.stopped && !timeUp(s)) {
            // The cursor lives in the session, so across reconnects segments already written are
            // not written again.
            val fresh = s.cursor.next(media)
            for (seg in fresh) {
                if (s.stopped || timeUp(s)) return Outcome.STOPPED
                // Only AES-128 can be decrypted; any other method stops the recording.
                seg.key?.let { k -> if (k.method != "AES-128") { _messages.tryEmit(559); return Outcome.REFUSED } }
                // fMP4: the init segment (EXT-X-MAP) is written whenever it changes.
                seg.map?.let { map ->
                    if (map != s.lastMap) { w.write(fetchBytes(s, map)); s.lastMap = map }
                }
                val enc = seg.key
                val raw = runCatching { fetchBytes(s, seg.uri) }.getOrElse {
                    // One retry per segment, unless the user stopped meanwhile.
                    if (!s.stopped) runCatching { fetchBytes(s, seg.uri) }.getOrNull() else null
                }
                // Decryption happens per segment before writing; a decryption failure ends this
                // attempt as a drop rather than skipping the segment.
                if (raw != null) { w.write(if (enc != null) decrypt(s, enc, seg, raw) else raw) }
                else if (s.stopped) return Outcome.STOPPED   // the stop cancelled the fetch
                // A segment that still won't load is skipped.
                s.cursor.done(seg)
            }
            if (media.ended) return Outcome.ENDED               // #EXT-X-ENDLIST: the stream is complete
            // The reload wait depends on whether this playlist brought new segments.
            sleepBlocking(s, Hls.reloadMs(media, fresh.isNotEmpty()))
            if (s.stopped || timeUp(s)) return Outcome.STOPPED     // stopped while waiting
            val (t, u) = fetchText(s, plUrl)
            pl = Hls.parse(t, u)
            media = pl as? Hls.Playlist.Media ?: return Outcome.DROPPED
        }
        return Outcome.STOPPED
    }

    /** A blocking pause that Stop can interrupt within 200 ms. */
    private fun sleepBlocking(s: Session, ms: Long) {
        var left = ms
        // Each step is at most 200 ms; this runs on the IO thread inside connect, where delay is
        // not available.
        while (left > 0 && !s.stopped && !timeUp(s)) { Thread.sleep(min(left, 200L)); left -= 200L }
    }

    /** A GET with the headers from [headersFor]. */
    private fun request(url: String) = okhttp3.Request.Builder().url(url).apply { headersFor(url).forEach { (k, v) -> header(k, v) } }.build()

    private fun fetchText(s: Session, url: String): Pair<String, String> {
        val c = http.newCall(request(url))
        s.call = c
        c.execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code}")
            val b = r.body ?: throw java.io.IOException("empty")
            return b.string() to r.request.url.toString()
        }
    }

    private fun fetchBytes(s: Session, url: String): ByteArray {
        val c = http.newCall(request(url))
        s.call = c
        c.execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code}")
            val b = r.body ?: throw java.io.IOException("empty")
            return b.bytes()
        }
    }

    /** AES-128: the key is downloaded once per session. IV — explicit or from the segment's sequence number. */
    private fun decrypt(s: Session, k: Hls.Key, seg: Hls.Segment, data: ByteArray): ByteArray {
        // The key address is required because the key bytes are looked up and cached by it; a key
        // without one fails this segment, and the caller then skips it like a segment that won't
        // load.
        val uri = k.uri ?: throw java.io.IOException("key without address")
        // The key is fetched only on the first segment that names this address; later segments
        // with the same key reuse the cached bytes for the rest of the session.
        val keyBytes = s.keys.getOrPut(uri) { fetchBytes(s, uri) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            IvParameterSpec(k.iv ?: Hls.ivFor(seg.seq)))
        return cipher.doFinal(data)
    }

    /**
     * What to do with a non-2xx. A clear refusal before anything was written stops the
     * recording with a message; anything else counts as a drop.
     */
    private fun refused(resp: Response, first: Boolean): Outcome {
        val code = resp.code
        // Server-side failures (5xx other than 509) count as drops.
        if (first && (code < 500 || code == 509)) {
            val msg = when (code) {
                // The panel may explain the refusal in its headers or body.
                403 -> PanelRefusal.message(PanelRefusal.of(resp.headers.toMultimap(),
                    runCatching { resp.peekBody(512).bytes() }.getOrNull()))
                458, 509 -> 574
                else -> 559
            }
            _messages.tryEmit(msg)
            return Outcome.REFUSED
        }
        return Outcome.DROPPED
    }

    /** Switches the address to the preferred alternative server, if one is known. */
    private fun withAlt(url: String): String = runCatching {
        val alt = BlockChain.Memory.preferred(url)
        if (alt > 0) BlockChain.withAlt(url, alt) else url
    }.getOrDefault(url)
}
