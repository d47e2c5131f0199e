package com.ixtato.player.data

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.asBooleanOrNull
import com.ixtato.player.core.net.asIntOrNull
import com.ixtato.player.core.net.asStringOrNull
import com.ixtato.player.core.net.netJson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Facade over [DownloadEngine]: enqueueing, per-profile download permission, and playback that prefers a finished
 * downloaded copy over the network URL.
 */
object Downloads {
    @Volatile private var eng: DownloadEngine? = null
    @Volatile var fileUri: (File) -> String = { "file://${it.absolutePath}" }
        private set
    @Volatile private var dirOf: () -> File = { File(System.getProperty("java.io.tmpdir"), "ixtato-downloads") }

    // Safe (empty) defaults so observers are valid even before init() wires the engine.
    private val noOff = MutableStateFlow<Set<String>>(emptySet())
    private val none  = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items: StateFlow<List<DownloadItem>> get() = eng?.items ?: none
    val off: StateFlow<Set<String>> get() = eng?.off ?: noOff
    fun hasPending(): Boolean = eng?.hasPending() ?: false

    /**
     * Wires the engine once; later calls are ignored. [userAgent] is read for every request, falling back to
     * "IxtaToPlayer" when blank.
     */
    fun init(persist: DownloadPersist, dir: () -> File, scope: CoroutineScope,
             keepAlive: (Boolean) -> Unit = {}, fileUri: (File) -> String = Downloads.fileUri,
             userAgent: () -> String = { Graph.userAgent }) {
        // Only the first call wires the engine; later calls, even with a different directory or
        // scope, change nothing.
        if (eng != null) return
        // dirOf and fileUri are set before the engine is published, so dir() and resolve() already
        // use the new values once eng is non-null.
        dirOf = dir; this.fileUri = fileUri
        val engine = DownloadEngine(
            persist = persist,
            http = DownloadEngine.httpClient(),
            dir = dir,
            scope = scope,
            // Per-URL request headers: the stored stream tags for that URL, or just the User-Agent if that fails.
            headers = { url ->
                val ua = userAgent().ifBlank { "IxtaToPlayer" }
                runCatching { StreamTagStore.headers(StreamTagStore.forUrl(url), ua) }
                    .getOrDefault(mapOf("User-Agent" to ua))
            },
            keepAlive = keepAlive,
            log = { Diag.d("download", it) },
        )
        eng = engine
        // Keep the engine's line set in sync with the lines PlaybackUse publishes.
        PlaybackUse.onChange = { engine.setLines(it) }
        // An empty current line set is not pushed; the engine keeps its own state until
        // PlaybackUse publishes lines.
        PlaybackUse.lines.value.takeIf { it.isNotEmpty() }?.let { engine.setLines(it) }
        scope.launch(block = LoadSavedDownloads(engine))
    }
    fun start() { eng?.start() }

    fun dir(): File = dirOf()
    /**
     * A directory that cannot be created or queried reports 0 free bytes rather than throwing.
     */
    fun freeBytes(): Long = runCatching { dir().also { it.mkdirs() }.usableSpace }.getOrDefault(0L)

    // ── UI helpers ──
    /** Reactive form of [isAllowed]. */
    fun allowed(pid: String?): Flow<Boolean> = DownloadsAllowedFlow(off, pid).distinctUntilChanged()
    /** True unless downloads are switched off for this profile. */
    fun isAllowed(pid: String?): Boolean = pid == null || pid !in off.value
    /** Reactive offline-copy state for one item. */
    fun itemFor(pid: String, key: String): Flow<DownloadItem?> =
        DownloadForKeyFlow(items, pid, key).distinctUntilChanged()

    /** Stable download id for a watchable (profile + item key). */
    fun idOf(pid: String, key: String): String = "$pid|$key"

    // ── enqueue ──

    /** Download a film; [ext] is the stream's container extension. */
    fun downloadFilm(client: XtreamClient, playId: Long, ext: String, title: String, poster: String?, src: String?) =
        add(client.profile.id, "movie:$playId", "film", title, client.vodUrl(playId, ext), src, ext, icon = poster)

    /** Download a film by its already-resolved URL + key; the extension comes from the URL's last path segment,
     *  defaulting to mp4. */
    fun downloadFilmUrl(pid: String, key: String, url: String, title: String, poster: String?, src: String?) {
        val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4")
        add(pid, key, "film", title, url, src, ext, icon = poster)
    }

    /** Download an episode, keeping its series identity (name, id, season, episode). */
    fun downloadEpisode(client: XtreamClient, ref: MediaRef, seriesName: String, episodeTitle: String?) {
        val ext = ref.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4")
        add(client.profile.id, ref.key, "episode", ref.title, ref.url, ref.src, ext,
            icon = ref.icon, still = ref.still, series = seriesName,
            seriesId = ref.seriesId, season = ref.season, episode = ref.episode, epTitle = episodeTitle)
    }

    private fun add(pid: String, key: String, kind: String, title: String, url: String, src: String?, ext: String,
                    icon: String? = null, still: String? = null, series: String? = null,
                    seriesId: Long = 0, season: Int = 0, episode: Int = 0, epTitle: String? = null) {
        // Before init() enqueueing is silently dropped, as is a blank URL.
        val e = eng ?: return
        if (url.isBlank()) return
        val tail = MediaUrls.titleOf(url)   // (url kind, stream id) parsed from the URL, if it has that shape
        val id = idOf(pid, key)
        // Only up to five lowercase letters or digits survive, so "M P4!" becomes "mp4" and an
        // extension with none of them falls back to "mp4".
        val safeExt = ext.lowercase().filter { it.isLetterOrDigit() }.take(5).ifBlank { "mp4" }
        e.enqueue(DownloadItem(
            id = id, kind = kind, key = key, title = title,
            seriesName = series, seriesId = seriesId, season = season, episode = episode, episodeTitle = epTitle,
            poster = icon, still = still, playlistId = pid, src = src,
            streamId = tail?.second ?: key.substringAfter(':'), urlKind = tail?.first ?: "",
            url = url, line = MediaUrls.lineOf(url) ?: hostLine(url),
            path = File(dir(), id.replace(Regex("[^A-Za-z0-9_-]"), "_") + "." + safeExt).absolutePath))
    }

    /** Label an item by its host ("host|?"), or "?" when the URL has none. */
    private fun hostLine(url: String): String {
        // A URL that does not parse, or has no host, is labelled "?".
        val host = runCatching { URI(url).host }.getOrNull() ?: return "?"
        return "$host|?"
    }

    fun pause(id: String) { eng?.pause(id) }
    fun resume(id: String) { eng?.resume(id) }
    fun remove(id: String) { eng?.remove(id) }

    /** Pause every download. */
    fun pauseAll() { eng?.pauseAll() }

    /**
     * Reads the stream's first line (up to 64 KiB), applies any download permission it carries for [pid], and returns
     * a stream that replays that line followed by the rest of [body].
     */
    fun sniffMeta(pid: String, body: InputStream): InputStream {
        val ack = ByteArrayOutputStream()
        var b = 0
        // The 64 KiB cap stops a body with no newline from being buffered whole; reading stops
        // after the first '\n', which is kept in the replayed bytes.
        while (ack.size() < 64 * 1024 && b >= 0) {
            b = body.read()
            if (b < 0) break
            ack.write(b)
            if (b == '\n'.code) break
        }
        val line = ack.toByteArray()
        metaAllows(String(line, Charsets.UTF_8))?.let { setAllowed(pid, it) }
        // The sniffed bytes are replayed ahead of the untouched remainder, so the caller sees the
        // full original stream even when the first line is not a meta frame.
        return SequenceInputStream(ByteArrayInputStream(line), body)
    }

    /**
     * The download permission of a `meta` line: a missing or null `dl` means yes, an explicit 0/false means no.
     * Null when the line isn't a JSON `meta` frame.
     */
    fun metaAllows(line: String): Boolean? {
        val obj = runCatching { netJson.parseToJsonElement(line.trim()) }
            .getOrNull() as? JsonObject ?: return null
        if (obj["t"]?.asStringOrNull() != "meta") return null
        // A dl key that is absent or JSON null counts as permission granted, not as an unknown
        // answer.
        val v = obj["dl"]?.takeUnless { it == JsonNull } ?: return true
        // Numbers win over booleans: any non-zero int allows, 0 forbids; a value that is neither
        // int nor boolean still allows.
        return v.asIntOrNull()?.let { it != 0 } ?: v.asBooleanOrNull() ?: true
    }

    /** Apply a known permission state without re-reading the stream; a null [dl] changes nothing. */
    fun noteMeta(pid: String, dl: Int?) { if (dl != null) setAllowed(pid, dl != 0) }

    /**
     * The engine stores the inverse: allowed means the profile is absent from the off set.
     */
    fun setAllowed(pid: String, on: Boolean) { eng?.setOff(pid, !on) }

    // ── playback ──

    /** The playable URI: the local file's URI if a finished download exists, else the network URL. */
    fun resolve(url: String): String =
        localFileFor(url)?.let { fileUri(it) } ?: url

    /** True if [url] is already local or a finished, non-empty download of it exists. */
    fun playsLocally(url: String?): Boolean =
        MediaUrls.isLocal(url) || url != null && localFileFor(url) != null

    /** The finished, non-empty download file for this stream url. */
    private fun localFileFor(url: String): File? {
        val items = eng?.items ?: return null
        // A finished item whose file is gone or empty is treated as absent, so playback falls back
        // to the network URL.
        return findDone(items.value, url)?.let { File(it.path).takeIf { f -> f.isFile && f.length() > 0 } }
    }

    /**
     * The finished download for [url], if any. When the URL parses into a line and (kind, stream id), an item must
     * match all three; otherwise the URL must match exactly. Local URLs never match.
     */
    fun findDone(list: List<DownloadItem>, url: String): DownloadItem? {
        // Early exit: with no finished item there is nothing to match, so the URL is not parsed at
        // all.
        if (list.none { it.isDone }) return null
        if (MediaUrls.isLocal(url)) return null
        val tail = MediaUrls.titleOf(url)
        val line = MediaUrls.lineOf(url)
        // Matching on line, kind and stream id lets a finished download be found even when the URL
        // text differs, as long as it parses to the same stream.
        return if (tail != null && line != null)
            list.firstOrNull {
                it.isDone && it.line == line && it.urlKind == tail.first && it.streamId == tail.second
            }
        else list.firstOrNull { it.isDone && it.url == url }
    }

    /** A MediaRef for a downloaded item, keyed by its own key, URL and source. */
    fun refFor(d: DownloadItem): MediaRef =
        MediaRef(key = d.key, title = d.title, icon = d.poster, url = d.url, type = if (d.kind == "episode") "series" else "movie", src = d.src,
            seriesId = d.seriesId, still = d.still, season = d.season, episode = d.episode)
}
