/*
 * Drives one embedded libVLC player through tuning, retries, source fallback, pause release and
 * stall recovery. It publishes state, position, duration, pause and recovery as StateFlows. Public
 * calls, libVLC events and coroutine timers all meet under one lock. Each attempt bumps the
 * counter gen, and every delayed job and event listener captures it, so work from an ended attempt
 * drops out. Control runs from play to open, then through Events and onLog to onReady or onError,
 * which lead on to later, nextSourceOr or fail. A watchdog started at the first frame samples for
 * stalls.
 */
package com.ixtato.player.playback

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.PlaybackUse
import com.ixtato.player.desktop.Vlc
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import uk.co.caprica.vlcj.log.LogLevel
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * One libVLC player with its retries, fallbacks and stall handling.
 *
 * Films open through the loopback relay ([StreamGate]), so every open and every seek is ONE
 * provider stream; live channels and HLS open the provider directly. Decoded frames go to
 * [frames]; [state] is the Idle/Loading/Playing/Failed timeline.
 *
 * Rules: an HTTP 458/509 refusal is tried once more after [REFUSAL_RETRY_MS], then fails; other
 * failures are retried [MAX_TRIES] times per source, then the next source is tried; a pause longer
 * than the release time lets the provider connection go and Play opens again where it was;
 * [retry] starts where the film was; [stop] closes the stream at once.
 */
class PlayerController(
    private val context: Context,
    bufferSeconds: Int = Graph.bufferSeconds,
) {
    /** A recovery step in progress: try [attempt] of [of], or the move to source [sourceIndex] of [sourceCount]. */
    data class Recovery(
        val attempt: Int,
        val of: Int,
        val switchingSource: Boolean,
        val sourceIndex: Int,
        val sourceCount: Int,
    )

    internal val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    val state: StateFlow<PlaybackState> = _state.asStateFlow()
    private val _recovery = MutableStateFlow<Recovery?>(null)
    val recovery: StateFlow<Recovery?> = _recovery.asStateFlow()
    /**
     * Receives libVLC's pictures through the surface set in attach; its frame flow is collected
     * from init onward.
     */
    val frames = VideoFrames()
    private val _position = MutableStateFlow(0L)
    /** Play position in ms. */
    val position: StateFlow<Long> = _position.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    /** Length in ms, 0 while unknown (live). */
    val duration: StateFlow<Long> = _duration.asStateFlow()
    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused.asStateFlow()

    /** Text of the last failure, null when none. */
    @Volatile var lastFailure: String? = null
        private set
    /** Last HTTP status libVLC logged for the current attempt; 0 when none. */
    @Volatile internal var httpCode = 0
    /** Set once the current attempt has been reported as failed. */
    @Volatile internal var failedAttempt = false

    /**
     * Guards all tune, attempt and player state. UI calls, libVLC event handlers and timers all
     * take it before touching anything.
     */
    private val lock = Any()
    /**
     * SupervisorJob, so one failing timer or report coroutine does not cancel the others; release
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The decoding settings: software video decoding and audio passthrough (S/PDIF, HDMI), and the
    // subtitle size, which libVLC 3 reads only when an instance starts ([renew]).
    private var scale = Graph.subtitleScale
    /**
     * factory, log and player are replaced together by renew and released together by release; the
     * player always belongs to the current factory.
     */
    private var factory = newFactory()
    private var log = factory.application().newLog()
    private var player = factory.mediaPlayers().newEmbeddedMediaPlayer()
    /**
     * Its reopenAt is the position every retry, source switch and stall retune opens at.
     */
    private val resume = ResumePoint()
    /**
     * Clamped to 1..60 s: a setting of 0 gives 1,000 ms and 90 gives 60,000 ms. It also turns
     * bufferedPct into bufferedMs in stats.
     */
    private val cachingMs = bufferSeconds.coerceIn(1, 60) * 1000

    /**
     * sources holds the main address first, then the candidates, then the other-format address,
     * with duplicates removed; it is indexed by sourceIndex.
     */
    private class Tune(val title: String, val icon: String?, val live: Boolean, val sources: List<String>)

    /**
     * Null when nothing is tuned, before play or after stop; most entry points return early on
     * null.
     */
    private var tune: Tune? = null
    /**
     * Only nextSourceOr moves this forward; play, retry and switchSource reset it to 0.
     */
    private var sourceIndex = 0
    /**
     * Try number within the current source, counting from 1; fresh and the first frame reset it.
     */
    private var attempt = 1
    /** Source URL of the current attempt (with alt=n when one is in use). */
    private var url = ""
    /** Bumped whenever an attempt ends; events and timers of an older attempt are ignored. */
    @Volatile private var gen = 0
    /**
     * Relay session of the current film attempt, null for live or direct opens. onError and
     * sampleDecoded read its refusal code.
     */
    private var session: StreamGate.Session? = null
    /**
     * Kept so halt can unregister exactly this attempt's listener.
     */
    private var events: Events? = null
    /**
     * Allows one delayed retry of a 458/509 refusal; fresh, nextSourceOr and onReady clear it.
     */
    private var refusalRetried = false
    /**
     * Strategy of the last alt tried, passed back to BlockChain.decide so the chain continues
     * where it was.
     */
    private var chainHow: String? = null
    /**
     * Makes the "ok" report go out once per play call rather than once per retry.
     */
    private var reportedOk = false
    /** A long pause let the provider connection go. */
    private var released = false
    /**
     * Read when a pause starts, so a change affects only later pauses.
     */
    private var pauseReleaseMs = PAUSE_RELEASE_MS
    /**
     * Stall count passed to StallPolicy, and lastStrikeAt is the time of the last stall; the count
     * restarts once frames have flowed STALL_RESET_MS past that stall.
     */
    private var strikes = 0
    private var lastStrikeAt = 0L
    /** Frames are expected from here on (first frame, end of a pause, a seek). */
    private var watchFrom = 0L
    /**
     * Written from libVLC's buffering callback without the lock, hence volatile; every open resets
     * it to 0.
     */
    @Volatile private var bufferedPct = 0
    /**
     * Set by release; after that nearly every entry point returns at once.
     */
    private var gone = false
    /**
     * Per-attempt timers; halt cancels all of them, so none outlives its attempt.
     */
    private var timeoutJob: Job? = null
    private var retryJob: Job? = null
    private var releaseJob: Job? = null
    private var watchdogJob: Job? = null
    private var dropJob: Job? = null
    /** The subtitle file added to the current title, kept when it opens again. */
    private var subFile: String? = null

    /**
     * Registering in all lets quietAll reach this player.
     */
    init {
        attach()
        scope.launch { frames.frame.collect(FrameCollector(this@PlayerController)) }
        all.add(this)
    }

    /**
     * Builds the options from the settings at this moment. A scale outside 0..2 falls back to 100
     * percent; for example, scale 5 gives --sub-text-scale=100.
     */
    private fun newFactory() = Vlc.newFactory(listOfNotNull("--avcodec-hw=none".takeIf { Graph.forceSwVideo },
        "--spdif".takeIf { Graph.audioPassthrough }, "--sub-text-scale=${SUB_SCALES.getOrElse(scale) { 100 }}"))

    /** Sends the player's pictures to [frames] and its errors to [onLog]. */
    private fun attach() {
        // Has to run again after renew, since a new player and log have no surface or listener.
        player.videoSurface().set(frames.surface())
        // Only error-level log lines reach onLog.
        log.setLevel(LogLevel.ERROR)
        log.addLogListener { _, _, _, _, _, _, _, message -> onLog(message) }
    }

    /** A new libVLC instance for the subtitle size now set. */
    private fun renew() {
        // Releases the player, then the log, then the factory, each in its own runCatching so one
        // failing release does not stop the rest.
        runCatching { player.release() }
        runCatching { log.release() }
        runCatching { factory.release() }
        // Updated before newFactory reads it; open compares it with Graph.subtitleScale to decide
        // whether to renew.
        scale = Graph.subtitleScale
        factory = newFactory()
        log = factory.application().newLog()
        player = factory.mediaPlayers().newEmbeddedMediaPlayer()
        attach()
    }

    /**
     * Plays [url]. [live] streams have no resume point; [startMs] opens a film there at once;
     * [candidates] are tried when [url] keeps failing, and [smartFallback] adds the same stream
     * in the other format (.ts / .m3u8) last.
     */
    fun play(
        url: String,
        title: String,
        icon: String?,
        live: Boolean = false,
        startMs: Long = 0L,
        smartFallback: Boolean = false,
        candidates: List<String> = emptyList(),
    ) {
        synchronized(lock) {
            if (gone) return
            val other = if (smartFallback) otherFormat(url) else null
            // distinct keeps the first occurrence, so a candidate equal to url is never tried as a
            // second source.
            tune = Tune(title, icon, live, (listOf(url) + candidates + listOfNotNull(other)).distinct())
            sourceIndex = 0
            subFile = null
            resume.onTune(live, url, startMs)
            // The start position shows at once; a negative start shows 0.
            _position.value = startMs.coerceAtLeast(0L)
            _duration.value = 0L
            strikes = 0
            reportedOk = false
            fresh()
            // A remembered working alt number above 0 is applied to the first open; otherwise the
            // plain address opens.
            val alt = BlockChain.Memory.preferred(url)
            open(if (alt > 0) BlockChain.withAlt(url, alt) else url, 1, startMs)
        }
    }

    /** Plays [url] as a film, or as a live channel when it starts with `LIVE:`. */
    fun load(url: String, title: String) {
        // Only the LIVE: prefix marks a live stream; these calls pass no icon, no start position
        // and no fallbacks.
        if (url.startsWith(LIVE_PREFIX)) play(url.removePrefix(LIVE_PREFIX), title, null, live = true)
        else play(url, title, null)
    }

    /** Switches a live channel to another source of its group; [fallbacks] follow it. */
    fun switchSource(primary: String, fallbacks: List<String>) {
        // Keeps the title, icon and live flag, and opens at resume.reopenAt instead of resetting
        // the position.
        synchronized(lock) {
            val t = tune ?: return
            if (gone) return
            tune = Tune(t.title, t.icon, t.live, (listOf(primary) + fallbacks).distinct())
            sourceIndex = 0
            fresh()
            open(primary, 1, resume.reopenAt())
        }
    }

    /** Plays the last stream again from the start of its sources, where the film was. */
    fun retry() {
        // Starts again from the first source with fresh counters; after stop, tune is null and
        // nothing happens.
        synchronized(lock) {
            val t = tune ?: return
            if (gone) return
            sourceIndex = 0
            fresh()
            open(t.sources[0], 1, resume.reopenAt())
        }
    }

    /** Ends playback and closes the provider stream at once. */
    fun stop() {
        // halt bumps gen first, so any pending retry, timer or event of the old attempt drops out
        // before tune is cleared.
        synchronized(lock) {
            if (gone) return
            halt()
            tune = null
            released = false
            // Reports that nothing plays any more; open reports each new source address.
            PlaybackUse.report(this, null)
            frames.clear()
            _paused.value = false
            _recovery.value = null
            _state.value = PlaybackState.Idle
        }
    }

    /** Stops and frees the native player; the controller can't be used after this. */
    fun release() {
        // stop runs while this thread already holds the lock, which synchronized allows. gone then
        // turns away every later guarded call. The scope is cancelled before the native objects
        // are freed.
        synchronized(lock) {
            if (gone) return
            stop()
            gone = true
        }
        all.remove(this)
        scope.cancel()
        runCatching { player.release() }
        runCatching { log.release() }
        runCatching { factory.release() }
    }

    fun pause() {
        synchronized(lock) {
            val s = _state.value
            // Only a Playing or Loading stream that is not already paused can pause.
            if (gone || _paused.value || (s !is PlaybackState.Playing && s !is PlaybackState.Loading)) return
            player.controls().setPause(true)
            _paused.value = true
            val ms = pauseReleaseMs
            // After pauseReleaseMs the pause becomes letGo, which closes the provider connection;
            // resume and halt cancel this job.
            releaseJob = scope.launch {
                delay(ms)
                letGo()
            }
        }
    }

    fun resume() {
        synchronized(lock) {
            if (gone || !_paused.value) return
            releaseJob?.cancel()
            _paused.value = false
            // The paused flag clears even when tune is gone, so it never stays set without a
            // stream.
            val t = tune ?: return
            // Restarts the stall clock, so the time spent paused is not counted as silence.
            watchFrom = System.currentTimeMillis()
            // After letGo the stream opens again: a live channel at 0, its live point, and a film
            // at the last position shown.
            if (released) open(url, 1, if (t.live) 0L else _position.value)
            else player.controls().setPause(false)
        }
    }

    fun togglePlay() {
        // Reads the paused flag without the lock; pause and resume check it again under the lock.
        if (_paused.value) resume() else pause()
    }

    /** How long a pause keeps the provider connection. */
    fun setPauseReleaseMs(ms: Long) {
        synchronized(lock) { pauseReleaseMs = ms }
    }

    fun seekTo(ms: Long) {
        synchronized(lock) {
            if (gone || tune == null) return
            // Negative seek targets clamp to 0.
            val to = ms.coerceAtLeast(0L)
            _position.value = to
            resume.keep(to)
            // The position and resume point move at once, before libVLC reaches the new time, and
            // watchFrom keeps the jump from counting as a stall.
            watchFrom = System.currentTimeMillis()
            // After a long pause the stream opens there on Play; a film that has ended opens again there.
            if (!released) { if (player.status().isPlayable) player.controls().setTime(to) else open(url, 1, to) }
        }
    }

    fun setRate(rate: Float) {
        synchronized(lock) { if (!gone) player.controls().setRate(rate) }
    }

    fun setVolume(level: Int, muted: Boolean) {
        synchronized(lock) {
            if (gone) return
            player.audio().setVolume(level)
            player.audio().setMute(muted)
        }
    }

    /** Adds a subtitle file (e.g. one downloaded by the subtitle search) and shows it. */
    fun addSubtitle(path: String) {
        // Kept in subFile, so every later open of this title passes it as :sub-file; play clears
        // it for a new title.
        synchronized(lock) { if (!gone) { subFile = path; player.subpictures().setSubTitleFile(path) } }
    }

    /** Subtitle text size (0 small, 1 normal, 2 large): what plays opens again where it is, with its subtitle track. */
    fun setSubtitleScale(size: Int) {
        synchronized(lock) {
            // Saved even when nothing plays. The next open finds it differs from scale and calls
            // renew, and a released stream picks it up when Play reopens it.
            Graph.subtitleScale = size
            if (gone || tune == null || released || size == scale) return
            // A playing stream reopens at once on the same try, carrying the current subtitle
            // track id, which open uses only when no subtitle file was added.
            open(url, attempt, resume.reopenAt(), player.subpictures().track())
        }
    }

    /** Sound against the picture, in ms (positive = later); libVLC takes µs. */
    fun setAudioDelay(ms: Long) {
        // Example: 250 ms becomes 250,000 µs.
        synchronized(lock) { if (!gone) player.audio().setDelay(ms * 1000) }
    }

    /** Subtitles against the picture, in ms (positive = later). */
    fun setSubtitleDelay(ms: Long) {
        synchronized(lock) { if (!gone) player.subpictures().setDelay(ms * 1000) }
    }

    /** Audio and subtitle tracks of what is playing. */
    fun tracks(): List<TrackOption> = synchronized(lock) {
        // Languages come from the media's track info, keyed by id. Audio entries with a negative
        // id are dropped, while subtitle entries are listed as libVLC gives them. Any libVLC error
        // gives an empty list.
        if (gone) emptyList() else runCatching {
            val langs = player.media().info()?.tracks()?.associate { it.id() to it.language() }.orEmpty()
            val audio = player.audio()
            val subs = player.subpictures()
            audio.trackDescriptions().filter { it.id() >= 0 }.map {
                TrackOption(it.description(), TrackType.AUDIO, it.id(), it.id() == audio.track(), langs[it.id()])
            } + subs.trackDescriptions().map {
                TrackOption(it.description(), TrackType.TEXT, it.id(), it.id() == subs.track(), langs[it.id()])
            }
        }.getOrDefault(emptyList())
    }

    /** Selects [o]; with remember-tracks on, its language becomes the preferred one. */
    fun selectTrack(o: TrackOption) {
        synchronized(lock) {
            if (gone) return
            if (o.type == TrackType.AUDIO) player.audio().setTrack(o.id) else player.subpictures().setTrack(o.id)
        }
        val lang = o.language
        // Runs outside the lock, and only when the setting is on and the track names a language.
        if (Graph.rememberTracks && !lang.isNullOrBlank()) scope.launch(block = PlayerControllerRememberTrackLanguage(o, lang))
    }

    /** True while something is loading or playing (not paused, as a live player is once it is left). */
    fun isActiveSnapshot(): Boolean {
        // Reads the state without the lock, so the answer can be stale by the time it is used.
        val s = _state.value
        return !gone && !_paused.value && (s is PlaybackState.Loading || s is PlaybackState.Playing)
    }

    /** What is decoding now. */
    fun stats(): StreamStats {
        // Takes no lock. Each libVLC query is wrapped on its own, so a failing one leaves only its
        // fields at their fallback. Example: frame rate 30,000 over base 1,001 gives about 29.97
        // fps, and cachingMs 5,000 at 40% gives bufferedMs 2,000. Width and height fall back to
        // the frame size when the track reports 0.
        val info = runCatching { player.media().info() }.getOrNull()
        val v = runCatching { info?.videoTracks()?.firstOrNull() }.getOrNull()
        val a = runCatching { info?.audioTracks()?.firstOrNull() }.getOrNull()
        val st = runCatching { info?.statistics() }.getOrNull()
        val pct = bufferedPct
        return StreamStats(
            videoCodec = v?.codecName(),
            width = v?.width()?.takeIf { it > 0 } ?: frames.displayWidth,
            height = v?.height()?.takeIf { it > 0 } ?: frames.displayHeight,
            fps = if (v != null && v.frameRateBase() > 0) v.frameRate().toFloat() / v.frameRateBase() else 0f,
            videoBitrateKbps = ((st?.demuxBitrate() ?: 0f) * 8000).toInt(),
            audioCodec = a?.codecName(),
            audioChannels = a?.channels() ?: 0,
            sampleRateHz = a?.rate() ?: 0,
            bufferedMs = cachingMs.toLong() * pct / 100,
            bufferedPct = pct,
        )
    }

    // ── the playing pipeline ──────────────────────────────────────────────────────

    /** Forgets the per-stream recovery state. */
    private fun fresh() {
        // nextSourceOr resets the same fields itself when it moves to the next source.
        attempt = 1
        refusalRetried = false
        chainHow = null
    }

    /** Opens [src] as try [tryNo]; a film starts at [startMs], with subtitle track [spu] when one is given. */
    private fun open(src: String, tryNo: Int, startMs: Long, spu: Int = -1) {
        val t = tune ?: return
        // Order matters: halt ends the old attempt, renew may then swap the libVLC instance, and
        // only then is a new gen taken and a listener registered with it.
        halt()
        if (scale != Graph.subtitleScale) renew()
        // A second bump after halt's own; the listener and timers created below capture this
        // value.
        gen++
        attempt = tryNo
        url = src
        // Per-attempt flags are reset, so a report from the previous attempt can neither block nor
        // mark this one.
        failedAttempt = false
        httpCode = 0
        released = false
        bufferedPct = 0
        _paused.value = false
        // A start of 0 keeps the position already shown.
        if (startMs > 0) _position.value = startMs
        frames.startNewStream()
        _state.value = PlaybackState.Loading(src, t.title, t.icon, tryNo, MAX_TRIES)
        // Films go through the relay; when it cannot start they open the provider directly.
        val s = if (!t.live && StreamGate.relays(src)) StreamGate.shared()?.open(src) else null
        session = s
        val opts = buildList {
            // Example: with cachingMs 10,000, a live channel gets 3,000 and a film 10,000.
            add(":network-caching=${if (t.live) minOf(cachingMs, LIVE_CACHING_MS) else cachingMs}")
            // start-time is in seconds: 90,500 ms becomes 90.5.
            if (startMs > 0) add(":start-time=${startMs / 1000.0}")
            // libVLC's older http module is tried when the first one fails, which would ask the
            // provider a second time; pointing it at a closed proxy keeps it off the network.
            if (StreamGate.isNetwork(src)) add(OLD_HTTP_GUARD)
            Graph.userAgent.takeIf { it.isNotBlank() }?.let { add(":http-user-agent=$it") }
            // An added subtitle file wins over a track id; an spu of -1 with no file adds neither.
            if (subFile != null) add(":sub-file=$subFile") else if (spu >= 0) add(":sub-track-id=$spu")
            // A recording on the SMB share opens with the share's login.
            if (RecordingFiles.isSmb(src)) runCatching { runBlocking { Graph.smb.snapshot() } }.getOrNull()?.let {
                add(":smb-user=${it.user}")
                add(":smb-pwd=${it.pass}")
            }
        }
        PlaybackUse.report(this, src)
        val e = Events(gen)
        events = e
        player.events().addMediaPlayerEventListener(e)
        // libVLC gets the relay's local address when a session exists, and the source address
        // otherwise.
        player.media().play(s?.localUrl ?: src, *opts.toTypedArray())
        // A timeout setting of 0 or less means 15 s.
        val ms = Graph.tuneTimeoutMs.takeIf { it > 0 } ?: DEFAULT_TUNE_TIMEOUT_MS
        timeoutJob = scope.launch(block = PlayerControllerTuneTimeout(ms, this, src))
        dropJob = scope.launch { HeldFrameDropper(this@PlayerController).run() }
    }

    /** Ends the current attempt: the relay session first (the provider sees it at once), then libVLC. */
    private fun halt() {
        // Bumping first means any event or timer already queued for this attempt finds a stale
        // generation.
        gen++
        for (j in listOf(timeoutJob, retryJob, releaseJob, watchdogJob, dropJob)) j?.cancel()
        session?.close()
        session = null
        // Unregistering the listener and bumping gen both keep this attempt's later libVLC events
        // out of the controller.
        events?.let { player.events().removeMediaPlayerEventListener(it) }
        events = null
        player.controls().stop()
    }

    private fun fail(reason: String) {
        // Ends this play for good. Timers stop, nothing is reported as playing, the recovery info
        // clears and the state turns Failed. Only play, retry or switchSource start again.
        val t = tune ?: return
        halt()
        PlaybackUse.report(this, null)
        lastFailure = reason
        _recovery.value = null
        _state.value = PlaybackState.Failed(url, reason, t.title, t.icon)
        report("failed", reason)
    }

    /** Opens [src] after [waitMs], showing the coming try at once. */
    private fun later(waitMs: Long, src: String, tryNo: Int, switching: Boolean) {
        val t = tune ?: return
        // The coming try shows at once while the open waits. Example: after a first failure on
        // source 1 of 2, it shows try 2 of 3 for source 1 of 2.
        _recovery.value = Recovery(tryNo, MAX_TRIES, switching, sourceIndex + 1, t.sources.size)
        _state.value = PlaybackState.Loading(src, t.title, t.icon, tryNo, MAX_TRIES)
        val g = gen
        retryJob = scope.launch {
            delay(waitMs)
            // If gen moved meanwhile (stop, another play, any other open), the delayed open is
            // dropped.
            synchronized(lock) { if (g == gen && !gone) open(src, tryNo, resume.reopenAt()) }
        }
    }

    /** Tries the next source, or fails with [reason] when there is none. */
    private fun nextSourceOr(reason: String) {
        val t = tune ?: return
        // Example: with 3 sources, index 2 fails here, while index 0 moves to index 1, which opens
        // at once on try 1.
        if (sourceIndex + 1 >= t.sources.size) return fail(reason)
        sourceIndex++
        attempt = 1
        refusalRetried = false
        chainHow = null
        later(0L, t.sources[sourceIndex], 1, switching = true)
    }

    /** Gate for the reporters: one failure per attempt, and only while loading or playing. */
    private fun fault(report: () -> Unit) {
        val s = _state.value
        // The first report of an attempt wins; open clears failedAttempt again.
        if (failedAttempt || (s !is PlaybackState.Loading && s !is PlaybackState.Playing)) return
        failedAttempt = true
        report()
    }

    /** The current attempt failed: retry, fall back or fail. */
    internal fun onError(reason: String) {
        synchronized(lock) {
            val s = _state.value
            // Only a Loading or Playing attempt is handled; an error after fail or stop is
            // ignored.
            if (gone || tune == null || (s !is PlaybackState.Loading && s !is PlaybackState.Playing)) return
            failedAttempt = true
            lastFailure = reason
            // A status logged by libVLC wins, then the relay session's refusal code. It is read
            // before halt drops the session.
            val code = httpCode.takeIf { it > 0 } ?: session?.refused?.code ?: 0
            halt()
            // With MAX_TRIES 3, a plain error goes from try 1 to 2 to 3, 1.5 s apart, and then to
            // the next source. A 458 or 509 is retried once after 4 s, and a second one fails
            // outright without trying other sources, unless a frame arrived in between. A 403 goes
            // to the block chain.
            when {
                code == 403 -> blocked(reason)
                code == 458 || code == 509 ->
                    if (refusalRetried) fail(reason)
                    else { refusalRetried = true; later(REFUSAL_RETRY_MS, url, attempt + 1, switching = false) }
                attempt < MAX_TRIES -> later(RETRY_PAUSE_MS, url, attempt + 1, switching = false)
                else -> nextSourceOr(reason)
            }
        }
    }

    /** A 403: ask the panel why, then follow [BlockChain] (alt=n addresses, or the refusal's message). */
    private fun blocked(reason: String) {
        // gen and the address are captured before the probe runs on the IO dispatcher outside the
        // lock; if another attempt has begun meanwhile, the result is dropped.
        val g = gen
        val src = url
        // The state shows Loading again while the panel is asked.
        tune?.let { _state.value = PlaybackState.Loading(src, it.title, it.icon, attempt, MAX_TRIES) }
        scope.launch(Dispatchers.IO) {
            val refusal = RefusalProbe(src).run()
            synchronized(lock) {
                if (g != gen || gone) return@launch
                // altOf gives the alt number already in the address and chainHow the strategy so
                // far, which BlockChain uses to pick the next step.
                when (val step = BlockChain.decide(BlockChain.Failure(403, refusal, false), BlockChain.altOf(src), chainHow)) {
                    is BlockChain.Step.TryAlt -> {
                        chainHow = step.how
                        open(BlockChain.withAlt(src, step.n), attempt, resume.reopenAt())
                    }
                    is BlockChain.Step.TryMain -> open(BlockChain.withAlt(src, 0), attempt, resume.reopenAt())
                    is BlockChain.Step.Exhausted -> {
                        // Forgets the remembered alt for this address, reports it, then moves on
                        // like any failed source.
                        BlockChain.Memory.forget(src)
                        reportBlocked(step.how)
                        nextSourceOr(reason)
                    }
                    // With no chain step, a known refusal ends playback with its own message
                    // instead of trying the next source.
                    BlockChain.Step.Normal ->
                        if (refusal != null) fail(context.getString(PanelRefusal.message(refusal))) else nextSourceOr(reason)
                }
            }
        }
    }

    /** The first new frame of an attempt. */
    internal fun onReady() {
        synchronized(lock) {
            val t = tune ?: return
            // Only the first frame of a Loading attempt counts; later calls while Playing return
            // here.
            if (gone || _state.value !is PlaybackState.Loading) return
            timeoutJob?.cancel()
            attempt = 1
            refusalRetried = false
            _recovery.value = null
            _state.value = PlaybackState.Playing
            watchFrom = System.currentTimeMillis()
            // A working alt=n address that differs from the remembered one is stored and reported,
            // so play starts the next tune of this address on it.
            val alt = BlockChain.altOf(url)
            if (alt > 0 && BlockChain.Memory.preferred(url) != alt) {
                BlockChain.Memory.remember(url, alt)
                reportBlocked(BlockChain.HOW_ALT)
            }
            val ext = extOf(url)
            // A live channel playing in a different format than its first source saves that
            // format. Example: first source .ts, now playing .m3u8, so m3u8 is saved.
            if (t.live && ext != null && ext != extOf(t.sources[0])) scope.launch { FormatSaver(ext).run() }
            if (!reportedOk) {
                reportedOk = true
                report("ok", "")
            }
            watchdogJob?.cancel()
            // Samples once a second until halt or the next onReady cancels it.
            watchdogJob = scope.launch {
                while (isActive) {
                    delay(STALL_TICK_MS)
                    PlayerControllerSampleDecodedFrames(this@PlayerController)(this)
                }
            }
        }
    }

    /** libVLC's `playing` event: the input runs (also after a pause ends). */
    internal fun onPlayingEvent() {
        // The paused flag stays set while released, because Play then has to reopen the stream.
        synchronized(lock) { if (!released) _paused.value = false }
    }

    /** One watchdog sample: a relay refusal ends the attempt; no new frame for [STALL_MS] while playing is a stall. */
    internal fun sampleDecoded() {
        synchronized(lock) {
            val t = tune ?: return
            if (gone || _state.value !is PlaybackState.Playing || _paused.value || released) return
            // A refusal the relay passed on ends the film now, however much libVLC still holds.
            session?.refused?.let { r -> return fault { HttpErrorReporter(this, r.code).run() } }
            val now = System.currentTimeMillis()
            val last = frames.lastFrameAtMs
            // Frames have flowed for a while since the last stall: start counting afresh.
            if (last - lastStrikeAt > STALL_RESET_MS) strikes = 0
            // A frame time of 0 skips the check. Silence is measured from the latest of the last
            // frame, the last stall and watchFrom. Example: last frame at 100,000, watchFrom
            // 95,000, no stall so far: at 107,000 the silence is 7 s, no stall; at 108,000 it is 8
            // s, a stall.
            if (last == 0L || now - maxOf(last, lastStrikeAt, watchFrom) < STALL_MS) return
            // The value before the increment is used, so StallPolicy sees 0 on the first stall.
            val strike = strikes++
            lastStrikeAt = now
            val hasFallback = sourceIndex + 1 < t.sources.size
            val length = player.status().length()
            // Live streams choose by stall count, by whether libVLC knows a length and by whether
            // a fallback exists; films choose by stall count alone.
            val action = if (t.live) StallPolicy.decide(strike, length > 0, hasFallback) else StallPolicy.decideVod(strike)
            when (action) {
                // Jumps to 3 s before the known length; with no length it does nothing.
                StallAction.SEEK_LIVE_EDGE -> if (length > 0) player.controls().setTime(length - LIVE_EDGE_MS)
                // Seeks to the current time so libVLC reads from there again.
                StallAction.NUDGE -> player.controls().setTime(player.status().time())
                StallAction.RETUNE -> {
                    // The recovery shows stall count plus one of TRIES_PER_SOURCE while the same
                    // address reopens on the same try number.
                    _recovery.value = Recovery(strike + 1, StallPolicy.TRIES_PER_SOURCE, false, sourceIndex + 1, t.sources.size)
                    open(url, attempt, resume.reopenAt())
                }
                StallAction.NEXT_SOURCE -> nextSourceOr(context.getString(R.string.play_err_kept_freezing))
                StallAction.GIVE_UP -> fail(context.getString(R.string.play_err_kept_freezing))
            }
        }
    }

    /** Whether the Loading stream [a] is the timer's stream [b]; an alt=n address counts as the same. */
    internal fun sameStream(a: String, b: String): Boolean = BlockChain.withAlt(a, 0) == BlockChain.withAlt(b, 0)

    /** A long pause: lets the provider connection go, keeping the picture and the position. */
    private fun letGo() {
        synchronized(lock) {
            // Runs from the pause timer and checks again under the lock, since a resume, seek or
            // stop may have come first.
            if (gone || !_paused.value || released || tune == null) return
            // The position is saved before halt; the state and the last picture stay as they were.
            resume.keep(_position.value)
            halt()
            released = true
            PlaybackUse.report(this, null)
        }
    }

    private fun onLog(message: String) {
        // Runs on libVLC's log thread without the lock. The status is stored for onError, and 400
        // or above is also reported at once if the attempt is still loading.
        val code = LibvlcLog.httpStatus(message)
        if (code != null) {
            httpCode = code
            if (code >= 400) whileLoading(0L) { HttpErrorReporter(this, code).run() }
        }
        // A track nothing can decode is only fatal when no picture comes at all.
        if (LibvlcLog.isUnsupportedCodec(message)) whileLoading(CODEC_GRACE_MS) { CodecErrorReporter(this, message).run() }
    }

    /** Runs [report] after [waitMs] if the same attempt is still loading. */
    private fun whileLoading(waitMs: Long, report: () -> Unit) {
        // Captures gen now, so the report is dropped when the attempt has ended or is no longer
        // Loading after the wait.
        val g = gen
        scope.launch {
            delay(waitMs)
            synchronized(lock) { if (g == gen && !gone && _state.value is PlaybackState.Loading) fault(report) }
        }
    }

    private fun onTime(ms: Long) {
        // The position follows libVLC only while Playing; during Loading the value set by play,
        // seekTo or open stays.
        if (_state.value !is PlaybackState.Playing) return
        _position.value = ms
        resume.keep(ms)
    }

    /**
     * A film that ran to its end has finished, it did not break off. A file (local or on the SMB
     * share, where libVLC may give no length) ends only at its end.
     */
    private fun atFilmEnd(): Boolean {
        val t = tune ?: return false
        val len = _duration.value
        // Example: length 6,000,000 ms and position 5,996,000 is within 5 s of the end, so the
        // film finished. A live stream never counts as finished, and a non-network address always
        // does.
        return !t.live && (!StreamGate.isNetwork(url) || len > 0 && _position.value >= len - FILM_END_MS)
    }

    private fun report(result: String, reason: String) {
        val sid = streamIdOf(url)
        // Only addresses whose file name is a number are reported, e.g. .../123.ts?x gives 123.
        // stats() is taken now, on the calling thread.
        if (sid <= 0) return
        scope.launch(Dispatchers.IO, block = PlayerControllerSendPlayReport(sid, result, reason, stats()))
    }

    private fun reportBlocked(how: String) {
        val sid = streamIdOf(url)
        // BlockChain.Reports.due decides per stream id whether a report goes out now.
        if (sid > 0 && BlockChain.Reports.due(sid)) scope.launch(Dispatchers.IO) { BlockedReporter(sid, how).run() }
    }

    /** libVLC events of one attempt, handed to the controller off libVLC's thread. */
    private inner class Events(private val g: Int) : MediaPlayerEventAdapter() {
        private fun on(block: () -> Unit) {
            // Each event moves onto the scope and runs under the lock only while its attempt is
            // current and the controller is not released.
            scope.launch { synchronized(lock) { if (g == gen && !gone) block() } }
        }
        override fun playing(mediaPlayer: MediaPlayer) = on { PlayingEventReporter(this@PlayerController).run() }
        override fun error(mediaPlayer: MediaPlayer) = on { fault { PlayerErrorReporter(this@PlayerController).run() } }
        override fun finished(mediaPlayer: MediaPlayer) = on {
            // A finished film stops the watchdog, so the frozen last frame is not taken for a
            // stall; any other end counts as a failure of the attempt.
            if (atFilmEnd()) watchdogJob?.cancel() else fault { StreamEndedReporter(this@PlayerController).run() }
        }
        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) = on { onTime(newTime) }
        override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) = on { _duration.value = newLength }
        /**
         * Writes the volatile percentage directly, without the lock or the gen check.
         */
        override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) { bufferedPct = newCache.toInt() }
    }

    companion object {
        /** Tries of one source before the next one. */
        const val MAX_TRIES = 3
        const val LIVE_PREFIX = "LIVE:"
        /**
         * The single wait before repeating a 458/509 refusal.
         */
        const val REFUSAL_RETRY_MS = 4_000L
        /**
         * Wait between ordinary retries of one source.
         */
        const val RETRY_PAUSE_MS = 1_500L
        /**
         * Tune timeout used when the setting is 0 or less.
         */
        const val DEFAULT_TUNE_TIMEOUT_MS = 15_000L
        /** Live caching is capped so a channel starts well within the tune timeout. */
        const val LIVE_CACHING_MS = 3_000
        /**
         * Watchdog tick; STALL_MS is the silence that counts as a stall, and STALL_RESET_MS is the
         * flow after a stall that clears the count.
         */
        const val STALL_TICK_MS = 1_000L
        const val STALL_MS = 8_000L
        const val STALL_RESET_MS = 60_000L
        /**
         * Distance kept from the end on a live-edge seek.
         */
        const val LIVE_EDGE_MS = 3_000L
        /**
         * Wait before an unsupported codec counts as a failure.
         */
        const val CODEC_GRACE_MS = 3_000L
        /**
         * A film ending within this much of its length counts as finished.
         */
        const val FILM_END_MS = 5_000L
        private const val OLD_HTTP_GUARD = ":http-proxy=http://127.0.0.1:9"
        /** libVLC's sub-text-scale (percent) for the subtitle sizes small, normal and large. */
        private val SUB_SCALES = listOf(70, 100, 150)

        /**
         * A concurrent set, because release removes from it outside the lock while quietAll may be
         * iterating.
         */
        private val all = ConcurrentHashMap.newKeySet<PlayerController>()

        /** Silences every player (the app is closing). */
        fun quietAll() {
            // Each mute is wrapped on its own, so one failing player does not stop the others.
            all.forEach { runCatching { it.player.audio().setMute(true) } }
        }

        /** The same stream in the other format (.ts ↔ .m3u8), or null. */
        internal fun otherFormat(url: String): String? {
            // Only the part before '?' is checked, without regard to case, and the query is kept.
            // Example: a/1.M3U8?x=1 gives a/1.ts?x=1, and a/1.mp4 gives null.
            val q = url.indexOf('?').let { if (it < 0) url.length else it }
            val path = url.substring(0, q)
            return when {
                path.endsWith(".ts", ignoreCase = true) -> path.dropLast(3) + ".m3u8" + url.substring(q)
                path.endsWith(".m3u8", ignoreCase = true) -> path.dropLast(5) + ".ts" + url.substring(q)
                else -> null
            }
        }

        private fun extOf(url: String): String? =
            url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase().takeIf { it == "ts" || it == "m3u8" }

        /** The provider's stream id: the number in the address's file name, 0 when there is none. */
        internal fun streamIdOf(url: String): Long =
            url.substringBefore('?').substringAfterLast('/').substringBefore('.').toLongOrNull() ?: 0L
    }
}
