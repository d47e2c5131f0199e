package com.ixtato.player.playback

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.OwnDns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Loopback relay between libVLC and the provider:
 *
 *   libVLC ──► http://127.0.0.1:<port>/v/<session>/<name> ──► relay ──► the provider's URL
 *
 * Per session every player request becomes an "exchange" (one socket, one provider stream).
 * A new request on a session cuts the exchange still in flight, so the provider only ever
 * sees the request the player is still listening to. A 458/509 right after such a cut is
 * asked again after the pauses in [refusedAgainMs]; a refusal for the same range is answered
 * by the relay itself for [REFUSAL_ECHO_MS].
 */
class StreamGate(
    private val http: OkHttpClient = defaultClient(),
    private val log: (String) -> Unit = { Diag.d("gate", it) },
    /** Pauses before asking again when the provider refuses with 458/509 right after a cut. */
    private val refusedAgainMs: List<Long> = listOf(1500L, 3000L),
) {
    // Port 0 lets the system pick a free port; binding to loopback keeps the relay unreachable
    // from other hosts.
    private val server: ServerSocket =
        ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val sessions = ConcurrentHashMap<String, Session>()
    private val threads = Executors.newCachedThreadPool { r -> Thread(r, "ixtato-gate").apply { isDaemon = true } }

    /** Provider responses currently being streamed to the player. */
    val providerStreams = AtomicInteger(0)
    @Volatile var providerPeak: Int = 0
        private set
    val providerRequests = AtomicInteger(0)

    val port: Int get() = server.localPort

    init {
        threads.execute {
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    // shutdown() closes the server socket, which ends accept() with an IOException
                    // and stops this loop.
                    return@execute // server closed
                }
                threads.execute { serve(client) }
            }
        }
    }

    /** Same client, but resolving through [OwnDns.Careful]; used by careful sessions. */
    private val carefulHttp: OkHttpClient by lazy { http.newBuilder().dns(OwnDns.Careful).build() }

    /** Registers a session for [url]; the player is given its [Session.localUrl]. */
    fun open(url: String, careful: Boolean = false): Session {
        // 16 hex chars of a random UUID, 64 bits, enough to keep ids unique among live sessions.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val session = Session(id, url, careful)
        sessions[id] = session
        return session
    }

    inner class Session(val id: String, @Volatile internal var url: String, val careful: Boolean = false) {
        internal val lock = Any()
        @Volatile internal var current: Exchange? = null
        @Volatile internal var closed: Boolean = false
        @Volatile internal var refused: Refusal? = null
        internal var requests = 0
        internal val tag: String = "[${id.take(5)}]"

        /** The URL to hand to the player. */
        val localUrl: String = "http://127.0.0.1:$port/v/$id/${fileNameOf(url)}"

        fun close() {
            // Makes repeated calls cheap; it is not atomic, but a second run only removes and cuts
            // again, and both are idempotent.
            if (closed) return
            closed = true
            sessions.remove(id)
            // Takes current under the lock so relay() cannot install a new exchange between the
            // read and the clear.
            val cur = synchronized(lock) { current.also { current = null } }
            if (cur != null && !cur.cut) {
                cur.cut()
                log("$tag closed by the player")
            }
        }
    }

    class Exchange(val no: Int, private val client: Socket) {
        @Volatile var call: Call? = null
        @Volatile var cut: Boolean = false
            private set

        fun cut() {
            if (cut) return
            cut = true
            call?.cancel()
            runCatching {
                client.setSoLinger(true, 0)
                client.close() // RST instead of a graceful close
            }
        }
    }

    data class Refusal(val code: Int, val message: String, val range: String?, val atMs: Long)

    private fun serve(client: Socket) {
        try {
            client.tcpNoDelay = true
            client.soTimeout = 15_000
            val input = client.getInputStream()
            val head = readHead(input) ?: return
            val lines = head.split("\r\n")
            val parts = lines.first().split(' ')
            if (parts.size < 2) return
            val method = parts[0].uppercase()
            val headers = lines.drop(1).mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon <= 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
            }.toMap()

            // A path without the "/v/" prefix yields an id that matches no session and gets a 404.
            val id = parts[1].removePrefix("/v/").substringBefore('/')
            val session = sessions[id]
            if (session == null || session.closed) {
                answer(client, 404, "Not Found", null)
                return
            }
            // The 15 s timeout only guards reading the head; streaming may idle for long while the
            // player pauses.
            client.soTimeout = 0
            relay(session, client, method, headers)
        } catch (e: IOException) {
            // player closed the connection mid-request
        } catch (e: Throwable) {
            log("relay error: $e")
        } finally {
            runCatching { client.close() }
        }
    }

    private fun relay(session: Session, client: Socket, method: String, h: Map<String, String>) {
        val range = h["range"]
        val what = range ?: "whole file"

        // Echo: the same range was refused moments ago, so the relay answers it itself.
        val last = session.refused
        // The range must match exactly, and null equals null, so a whole-file request is echoed
        // only after a whole-file refusal.
        if (last != null && last.range == range && System.currentTimeMillis() - last.atMs < REFUSAL_ECHO_MS) {
            log("${session.tag} again ($what) -> HTTP ${last.code} answered by the relay, no request to the provider")
            answer(client, last.code, last.message, null)
            return
        }

        var moving = false
        val exchange = synchronized(session.lock) {
            // Re-read under the lock: close() may have run in between.
            if (session.closed) {
                answer(client, 410, "Gone", null)
                return
            }
            // A new request cuts the one still in flight.
            val old = session.current
            // Counts as a move only when the old exchange was still live; a new request after a
            // finished stream goes out without the settle pause or the 458/509 retries.
            moving = old != null && !old.cut
            old?.cut()
            session.requests++
            Exchange(session.requests, client).also { session.current = it }
        }
        if (moving) {
            log("${session.tag} #${exchange.no} libVLC moves to $what -> the stream before it is closed first")
            // Give the cut a moment before the new request goes out.
            try {
                Thread.sleep(CUT_SETTLE_MS)
            } catch (e: InterruptedException) {
                return
            }
            // A newer request may have cut this one during the pause; it then must not reach the
            // provider.
            if (exchange.cut) return
        }

        var followUpTries = 0
        do {
            val upstream = Request.Builder()
                .url(session.url)
            h["user-agent"]?.let { upstream.header("User-Agent", it) }
            h["referer"]?.let { upstream.header("Referer", it) }
            h["accept"]?.let { upstream.header("Accept", it) }
            h["accept-language"]?.let { upstream.header("Accept-Language", it) }
            if (range != null) upstream.header("Range", range)
            // identity: no transparent gzip, so the provider's Content-Length passes through as sent
            upstream.header("Accept-Encoding", "identity")
            val request = upstream.method(if (method == "HEAD") "HEAD" else "GET", null).build()

            val call = (if (session.careful) carefulHttp else http).newCall(request)
            exchange.call = call
            // Checks after publishing the call: cut() either already ran and is caught here, or
            // runs later and sees the call to cancel.
            if (exchange.cut) {
                call.cancel()
                return
            }
            providerRequests.incrementAndGet()
            val r = try {
                call.execute()
            } catch (e: IOException) {
                // A cut cancels the call and closes the socket, so the IOException is expected and
                // no 502 is written.
                if (!exchange.cut) {
                    log("${session.tag} #${exchange.no} $what -> no answer from the provider (${e.javaClass.simpleName}: ${e.message})")
                    answer(client, 502, "Bad Gateway", null)
                }
                return
            }

            val code = r.code
            // Only a 458/509 right after a cut is asked again, as often as there are pauses.
            if ((code != 458 && code != 509) || !moving || followUpTries >= refusedAgainMs.size || exchange.cut) {
                r.use { send(session, exchange, client, method, range, it) }
                return
            }
            r.close()
            log("${session.tag} #${exchange.no} $what -> HTTP $code right after the stream before it closed; asking again in ${refusedAgainMs[followUpTries]} ms")
            try {
                Thread.sleep(refusedAgainMs[followUpTries])
            } catch (e: InterruptedException) {
                return
            }
            followUpTries++
        } while (!exchange.cut)
    }

    private fun send(session: Session, exchange: Exchange, client: Socket, method: String, range: String?, r: Response) {
        val what = range ?: "whole file"
        val code = r.code
        if (exchange.cut) return
        if (code >= 300) {
            if (code != 416) {
                // A 416 is never recorded, so a range past the end is always asked of the provider
                // again rather than echoed.
                session.refused = Refusal(code, r.message, range, System.currentTimeMillis())
            }
            log("${session.tag} #${exchange.no} $what -> HTTP $code (provider streams open: ${providerStreams.get()})")
            answer(client, code, r.message, r.header("Content-Range"))
            return
        }
        // Any success clears the refusal, so the echo only covers refusals with no success after
        // them.
        session.refused = null
        // Keeps the URL after redirects, so later requests on this session go straight to the
        // final location.
        session.url = r.request.url.toString()
        val opened = providerStreams.incrementAndGet()
        if (opened > providerPeak) providerPeak = opened
        log("${session.tag} #${exchange.no} $what -> HTTP $code, provider streams open: $opened")

        var streamErrorAfterHead: IOException? = null
        var sent = 0L
        try {
            val out = client.getOutputStream()
            val head = StringBuilder("HTTP/1.1 $code ${reason(r.message, code)}\r\n")
            PASSED_HEADERS.forEach { name ->
                r.header(name)?.let { head.append(name).append(": ").append(it.replace("\r", "").replace("\n", "")).append("\r\n") }
            }
            head.append("Connection: close\r\n\r\n")
            // ISO-8859-1 maps each char to one byte, matching how readHead decoded the request.
            out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            out.flush()
            if (method != "HEAD") {
                // No body means only the head is sent; the finally block still releases the stream
                // count.
                val body = r.body?.byteStream() ?: return
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = try {
                        body.read(buf)
                    } catch (e: IOException) {
                        // the provider broke off after the head was sent
                        if (!exchange.cut) streamErrorAfterHead = e
                        break
                    }
                    if (n < 0) break
                    try {
                        out.write(buf, 0, n)
                    } catch (e: IOException) {
                        break // player closed the connection
                    }
                    sent += n
                }
                out.flush()
            }
        } catch (e: IOException) {
            // player disappeared
        } finally {
            // A zero linger makes the close below send RST, so the player sees a broken stream
            // rather than a clean end that would look like a complete body.
            if (streamErrorAfterHead != null) runCatching { client.setSoLinger(true, 0) } // force RST
            // Clears current only if no newer exchange has replaced this one; an identity check,
            // so a later request's exchange is never dropped.
            synchronized(session.lock) {
                if (session.current === exchange) session.current = null
            }
            // Balances the increment above; reached on every path after it, including an early
            // return when the body is null.
            val open = providerStreams.decrementAndGet()
            val kb = sent / 1024
            val reasonLine = buildString {
                append(if (exchange.cut) " (cut)" else "")
                streamErrorAfterHead?.let { append(" — the provider stream broke (${it.javaClass.simpleName}: ${it.message})") }
            }
            log("${session.tag} #${exchange.no} closed after $kb KB$reasonLine, provider streams open: $open")
        }
    }

    private fun answer(client: Socket, code: Int, message: String, contentRange: String?) {
        try {
            val head = StringBuilder("HTTP/1.1 $code ${reason(message, code)}\r\nContent-Length: 0\r\n")
            contentRange?.let { head.append("Content-Range: ").append(it).append("\r\n") }
            head.append("Connection: close\r\n\r\n")
            val out = client.getOutputStream()
            out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            out.flush()
        } catch (e: Throwable) { /* player gone */ }
    }

    internal fun shutdown() {
        sessions.values.toList().forEach { it.close() }
        runCatching { server.close() }
        threads.shutdownNow()
    }

    companion object {
        private val PASSED_HEADERS = listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges", "Last-Modified")
        /** How long a refusal for the same range is answered by the relay itself. */
        const val REFUSAL_ECHO_MS = 2_000L
        /** Pause after cutting the previous exchange before the new request goes out. */
        const val CUT_SETTLE_MS = 100L

        @Volatile private var shared: StreamGate? = null
        @Volatile private var failed: Boolean = false

        /** The process-wide relay, or null when it could not start. */
        fun shared(): StreamGate? {
            shared?.let { return it }
            if (failed) return null
            // Double-checked under the lock so only one relay is ever created; once startup fails,
            // failed makes every later call return null without retrying.
            synchronized(this) { if (shared == null) {
                shared = try { StreamGate().also {
                    Diag.d("gate", "relay listening on 127.0.0.1:${it.port}")
                } } catch (e: Throwable) {
                    failed = true
                    Diag.d("gate", "the relay cannot start ($e): films open the provider directly")
                    null
                }} }
            return shared
        }

        /** True for http:// and https:// URLs. */
        fun isNetwork(url: String): Boolean =
            url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

        /** Network URLs go through the relay, except HLS playlists (.m3u8). */
        fun relays(url: String): Boolean {
            if (!isNetwork(url)) return false
            val path = url.substringBefore('?')
            // The query is dropped first, so "list.m3u8?token=x" still counts as a playlist.
            return !path.endsWith(".m3u8", ignoreCase = true)
        }

        internal fun fileNameOf(url: String): String {
            val tail = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
            // Keeps only letters, digits, '.', '_' and '-'; "a b%.mp4" becomes "ab.mp4", and an
            // empty result becomes "stream".
            return tail.filter { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }.ifBlank { "stream" }
        }

        private fun reason(message: String, code: Int): String {
            val clean = message.replace("\r", "").replace("\n", "").trim()
            // A blank provider message gets a placeholder so the status line always has a reason
            // phrase.
            return clean.ifBlank { if (code < 300) "OK" else "Error" }
        }

        /** Reads the request head byte by byte up to the empty line, at most 32 KB. */
        private fun readHead(input: InputStream): String? {
            val b = ByteArrayOutputStream()
            var prev3 = 0
            while (b.size() < 32 * 1024) {
                val c = input.read()
                if (c < 0) return null
                b.write(c)
                // Keeps only the last four bytes read; it matches 0x0D0A0D0A exactly when the head
                // ends with CRLF CRLF. A head ending in bare LF LF is never matched and reads on
                // to the 32 KB cap, then yields null.
                prev3 = (prev3 shl 8) or c
                if (prev3 == 0x0D0A0D0A) return b.toString(Charsets.ISO_8859_1.name()).trimEnd()
            }
            return null
        }

        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .followRedirects(true)
            .followSslRedirects(true)
            .dns(OwnDns.Default)
            .build()
    }
}
