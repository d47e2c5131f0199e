/*
 * Plays whatever the shared playback slot holds in a full window. startFromSlot turns the slot
 * into a PlayStart (a live zap list, an episode queue or one title) and sets the playback context
 * to match; PlayerContent then drives one controller from that start. PlayerContent keeps the bar,
 * panels, prompts, channel digits, resume offer, still-watching and sleep state in remembered
 * values, and effects keyed on the current item react to them: live plays at once, while a title
 * first looks up its saved point and then plays from startAt. Keys arrive both through the focused
 * root box and through PlayerSignals.playerKeys, which reads the latest handler from a one-slot
 * array. On dispose the screen saves progress, then stops the live player or releases its own
 * controller.
 */
package com.ixtato.player.feature.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtato.player.EpisodeQueue
import com.ixtato.player.LivePlayer
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackContext
import com.ixtato.player.PlaybackSession
import com.ixtato.player.PlayerSignals
import com.ixtato.player.R
import com.ixtato.player.channelIndexForNumber
import com.ixtato.player.core.net.StreamSource
import com.ixtato.player.data.Downloads
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.NowNext
import com.ixtato.player.data.Programme
import com.ixtato.player.data.Progress
import com.ixtato.player.data.StillWatching
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.live.LiveModel
import com.ixtato.player.feature.live.PinPrompt
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import com.ixtato.player.playback.TrackOption
import com.ixtato.player.playback.TrackType
import com.ixtato.player.subtitles.OpenSubtitlesApi
import com.ixtato.player.subtitles.OsOutcome
import com.ixtato.player.subtitles.SubtitleSearchRequest
import com.ixtato.player.subtitles.SubtitlesController
import com.ixtato.player.ui.Clock
import com.ixtato.player.ui.theme.Ink
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.LocalBrand
import com.ixtato.player.ui.theme.Offline
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.Toasts
import com.ixtato.player.ui.tv.VideoFit
import com.ixtato.player.ui.tv.VideoSurface
import java.awt.Desktop
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** How the player was started: a live channel list, an episode queue or one title. */
internal enum class PlayMode { LIVE, EPISODE, VOD }

/** What the player opens with: the list it moves through and where in it it starts. */
internal data class PlayStart(val mode: PlayMode, val items: List<MediaRef>, val index: Int)

/**
 * Reads the playback slot ([Playback], and [LivePlayer.currentRef] for live) and sets the playback
 * context to match: the zap list or episode queue when it holds the item, else the item alone.
 * Null when nothing is queued.
 */
internal fun startFromSlot(): PlayStart? {
    /**
     * No URL means nothing is queued. The key falls back to the URL, so the slot always has an
     * identity to match against channel and queue keys.
     */
    val url = Playback.url ?: return null
    val key = Playback.key ?: url
    if (Playback.type == "live") {
        // The live player's remembered ref is reused only when its key matches. Otherwise a bare
        // ref is built from the slot's fields, with no icon.
        val ref = LivePlayer.currentRef?.takeIf { it.key == key }
            ?: MediaRef(key, Playback.title.orEmpty(), null, url, "live", src = Playback.src)
        // A channel missing from the zap list starts a live session over a list holding only this
        // ref, at index 0.
        val i = PlaybackContext.channels.indexOfFirst { it.key == key }
        if (i < 0) PlaybackSession.startLive(listOf(ref), 0)
        else {
            // A channel found in the list moves the context and the live player to it, keeping the
            // list's own ref rather than the one built from the slot.
            PlaybackContext.index = i
            LivePlayer.currentRef = PlaybackContext.channels[i]
        }
        // The list and index are read back from PlaybackContext after either branch, so the start
        // matches whatever the context now holds.
        return PlayStart(PlayMode.LIVE, PlaybackContext.channels, PlaybackContext.index)
    }
    /**
     * A non-live key found in the episode queue plays as part of that queue, from its position in
     * it.
     */
    val e = EpisodeQueue.items.indexOfFirst { it.key == key }
    if (e >= 0) {
        PlaybackSession.startEpisode(EpisodeQueue.items, e)
        return PlayStart(PlayMode.EPISODE, EpisodeQueue.items, e)
    }
    /**
     * Anything else plays alone as a one-item list. The type defaults to "vod" when the slot has
     * none, and the slot's poster becomes the icon.
     */
    PlaybackSession.startVod()
    val ref = MediaRef(key, Playback.title.orEmpty(), Playback.art?.poster, url, Playback.type ?: "vod", src = Playback.src)
    return PlayStart(PlayMode.VOD, listOf(ref), 0)
}

/** Puts [ref] in the playback slot as what is playing now. */
internal fun setSlot(ref: MediaRef) {
    // Only these five fields are written; the slot's art and year are not touched here.
    Playback.url = ref.url
    Playback.title = ref.title
    Playback.key = ref.key
    Playback.type = ref.type
    Playback.src = ref.src
}

/** The provider's id in a media key ("live:12" gives 12); 0 when it has none. */
internal fun streamIdOf(key: String): Long = key.substringAfter(':').toLongOrNull() ?: 0L

/**
 * The words for a [PlaybackState.Failed] reason from the controller, or null when the reason is
 * already in words (a panel refusal or a freeze).
 */
internal fun failureRes(reason: String): Int? {
    // Takes the first three-digit number after "HTTP " anywhere in the reason; for example, "Open
    // failed: HTTP 404" gives 404.
    val http = Regex("""HTTP (\d{3})""").find(reason)?.groupValues?.get(1)?.toInt()
    // The first matching branch wins. An HTTP code beats the text prefixes, and exact codes are
    // tested before the ranges, so 503 gives server-problem and 418 falls through to refused.
    return when {
        http == 458 || http == 509 -> R.string.play_err_provider_limit
        http == 403 -> R.string.play_err_blocked
        http == 404 || http == 410 -> R.string.play_err_link_broken
        http != null && http >= 500 -> R.string.play_err_server_problem
        http != null -> R.string.play_err_refused
        // Reasons without an HTTP code are matched by prefix or by exact text. Anything else
        // returns null, and the caller then shows the raw reason.
        reason.startsWith("codec:") -> R.string.play_err_codec
        reason.startsWith("Timed out") -> R.string.play_err_connect_failed
        reason == "Stream ended" || reason == "Player error" -> R.string.play_err_generic
        else -> null
    }
}

/** Aspect setting (0 fit, 3 fill, 4 zoom, as [PlayerSettingsPanel] offers them) to the surface's fit. */
private fun fitOf(aspect: Int): VideoFit = when (aspect) {
    3 -> VideoFit.FILL
    4 -> VideoFit.ZOOM
    else -> VideoFit.FIT
}

/**
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up, and clamps negatives to 0:00. For
 * example, 65_000 gives "1:05", and 3_725_000 is 3725 s, which gives "1:02:05".
 */
private fun mmss(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * The bar hides after this long without interaction, but only while no panel is open and playback
 * is not paused.
 */
private const val OSD_HIDE_MS = 5_000L
/**
 * Typed channel digits wait this long after the last digit before the zap runs.
 */
private const val DIGIT_WAIT_MS = 1_500L
/**
 * The step used by the rewind and forward skips, from both keys and bar buttons.
 */
private const val SEEK_MS = 10_000L

/** A forward skip stops a second before the end: libVLC, sent to the very end, never reports it. */
private fun forward(pos: Long, dur: Long): Long =
    if (dur > 0) (pos + SEEK_MS).coerceAtMost((dur - 1_000).coerceAtLeast(pos)) else pos + SEEK_MS

/**
 * One token serves every item this screen registers, and the same token is unregistered on
 * dispose.
 */
private const val VOD_TOKEN = "player"

/**
 * [com.ixtato.player.ui.tv.Screen.Player]: full-window video of what the playback slot holds.
 * [onClose] leaves the player; [onMultiView] opens multi-view from the settings panel.
 */
@Composable
fun PlayerScreen(onClose: () -> Unit, onMultiView: () -> Unit) {
    // Remembered with no key, so the slot is read once. Later slot writes from zap or playNext do
    // not rebuild the start.
    val start = remember { startFromSlot() }
    // An empty slot shows a message and closes after 1.5 s. PlayerContent is never entered in that
    // case, so it can rely on a non-empty list.
    if (start == null || start.items.isEmpty()) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.player_nothing_to_play), color = Ink)
        }
        LaunchedEffect(Unit) { delay(1_500); onClose() }
        return
    }
    PlayerContent(start, onClose, onMultiView)
}

/**
 * Opts in because onPointerEvent is marked experimental.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PlayerContent(start: PlayStart, onClose: () -> Unit, onMultiView: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val live = start.mode == PlayMode.LIVE
    val items = start.items
    // Position in items. Zap and playNext change it, while items stays the start's list.
    val index = remember { mutableIntStateOf(start.index) }
    // The index is clamped to the list's bounds before indexing.
    val current = items[index.intValue.coerceIn(0, items.size - 1)]
    // Live uses the long-lived LivePlayer controller, which may already be playing the channel as
    // a preview. Anything else gets its own controller, which is released on dispose. Remembered
    // without a key, so the choice holds for the whole composition.
    val controller = remember { if (live) LivePlayer.obtain(ctx) else PlayerController(ctx, Graph.bufferSeconds) }
    // Each flow change recomposes and recomputes the derived values below, such as mine, nearEnd,
    // ended and intro.
    val state by controller.state.collectAsState()
    val recovery by controller.recovery.collectAsState()
    val pos by controller.position.collectAsState()
    val dur by controller.duration.collectAsState()
    val paused by controller.paused.collectAsState()

    // The client for the item's source, falling back to the active client, and recomputed when the
    // source changes. It starts as null, so watchPid, the guide, now/next and the sources wait for
    // it.
    val client by produceState<XtreamClient?>(null, current.src) {
        value = Graph.clientForPid(current.src) ?: runCatching { Graph.activeClient() }.getOrNull()
    }
    // Stays null until the first settings arrive. A failing flow leaves it null, and the defaults
    // used below (aspect 0, intro 0, scale 1) then apply.
    val settings by produceState<com.ixtato.player.data.AppSettings?>(null) {
        runCatching { Graph.settings.settings.collect { value = it } }
    }
    // Scoped id of the active profile, or null when there is none or the lookup throws. Null hides
    // the favourite toggle.
    val libPid by produceState<String?>(null) {
        value = runCatching { Graph.profiles.activeProfile()?.id?.let(Graph::scoped) }.getOrNull()
    }
    val favKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Favourite keys are collected only once libPid is known, and again whenever it changes.
    LaunchedEffect(libPid) {
        val pid = libPid ?: return@LaunchedEffect
        runCatching { Graph.library.favKeys(pid).collect(StoreFavouriteKeys(favKeys)) }
    }

    // On-screen bar, panels and prompts.
    val showOsd = remember { mutableStateOf(true) }
    // Stamped when the bar goes from hidden to shown; the tap handling reads it.
    val osdShownAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Filled in on press: whether the tap that follows should show the bar rather than hide it.
    val tapShows = remember { mutableStateOf(false) }
    // Bumped on every interaction. Because it is a key of the hide effect, each bump restarts the
    // hide countdown.
    val interaction = remember { mutableIntStateOf(0) }
    // Name of the open panel: "settings", "tracks", "subsearch", "guide" or "sources", or null
    // when none is open.
    var panel by remember { mutableStateOf<String?>(null) }
    var showInfo by remember { mutableStateOf(false) }
    // Channel digits typed so far, kept to the last four.
    var digits by remember { mutableStateOf("") }
    // A locked channel waiting for its PIN, paired with the index to zap to once the PIN is right.
    var pinAsk by remember { mutableStateOf<Pair<LiveModel, Int>?>(null) }
    // Aspect setting passed to fitOf. It is set from settings on first load and afterwards from
    // the settings panel.
    var aspect by remember { mutableIntStateOf(0) }
    var speed by remember { mutableStateOf(1f) }
    var sleepMin by remember { mutableIntStateOf(0) }
    // Delays in milliseconds, kept here for the tracks panel's display and passed to the
    // controller as they are picked.
    var audioDelay by remember { mutableStateOf(0L) }
    var subDelay by remember { mutableStateOf(0L) }
    // Per item: the saved point offered, and where to start once decided.
    var resumeOffer by remember(current.key) { mutableStateOf<Progress?>(null) }
    // Null means not yet decided, and the play effect waits until this has a value. Both are reset
    // when the item changes.
    var startAt by remember(current.key) { mutableStateOf<Long?>(null) }
    // The item the controller was last told to play; end-of-title checks wait until it is the current one.
    var playingKey by remember { mutableStateOf<String?>(null) }
    // stillAsk shows the still-watching prompt; stopped is set when a live prompt goes unanswered.
    var stillAsk by remember { mutableStateOf(false) }
    var stopped by remember { mutableStateOf(false) }
    // Bumped by Continue after a stop, so the start effect runs again for the same key.
    var playNonce by remember { mutableIntStateOf(0) }
    val still = remember { StillWatching.forDesktop() }
    val rootFocus = remember { FocusRequester() }
    val introFocus = remember { FocusRequester() }
    // Subtitle search works under the app's cache directory.
    val subtitles = remember { SubtitlesController(ctx.cacheDir) }
    // The live channel's sources and the srcId now playing, both filled by the sources effect
    // below.
    val groupSources = remember { mutableStateOf<List<StreamSource>>(emptyList()) }
    val currentSrcId = remember { mutableLongStateOf(0L) }

    // The time is stamped only on a hidden-to-shown change, so repeated calls don't move it. The
    // counter bump restarts the hide timer even when the bar is already up.
    fun osd() {
        if (!showOsd.value) osdShownAt.longValue = System.currentTimeMillis()
        showOsd.value = true
        interaction.intValue++
    }
    // Profile of the loaded client; null until the client arrives, which turns progress saving
    // into a no-op.
    val watchPid = client?.profile?.id
    // Only an episode queue has a next item; live and single titles always get null.
    val next = if (start.mode == PlayMode.EPISODE) items.getOrNull(index.intValue + 1) else null
    // True only once the controller has been told to play this very item and reports a duration.
    // This keeps the previous item's position and duration from counting as this item's end.
    val mine = !live && playingKey == current.key && dur > 0
    // nearEnd defers to Progress's own finished rule, while ended means within FILM_END_MS of the
    // duration.
    val nearEnd = mine && Progress(pos, dur).finished
    val ended = mine && pos >= dur - PlayerController.FILM_END_MS
    // A film or episode in its first skipIntroSeconds offers to skip them.
    val introMs = (settings?.skipIntroSeconds ?: 0) * 1_000L

    // Does nothing for live or without a profile. It reads the controller's current values rather
    // than the composed pos and dur, so a call from dispose sees the latest position. It launches
    // on appScope so the save outlives this screen.
    fun saveProgress() {
        val p = watchPid ?: return
        if (live) return
        Graph.appScope.launch(block = SaveResumeAndSync(p, current.key, controller.position.value, controller.duration.value))
    }
    // Only live with at least two channels can zap. floorMod wraps around: with 5 channels,
    // zap(-1) goes to 4 and zap(5) goes to 0. Zapping to the current index does nothing.
    fun zap(to: Int) {
        if (!live || items.size < 2) return
        val i = Math.floorMod(to, items.size)
        if (i == index.intValue) return
        // A locked channel plays only after the PIN, as from the Live tab's list.
        LiveModel.zapping?.takeIf { it.needsPin(items[i]) }?.let { pinAsk = it to i; return }
        // The index being left becomes lastIndex, which the settings panel's last-channel entry
        // uses.
        PlaybackContext.lastIndex = index.intValue
        PlaybackContext.index = i
        // Changing the index changes current.key, which reruns the keyed effects: start, now/next,
        // sources and the source-change check.
        index.intValue = i
        LivePlayer.currentRef = items[i]
        setSlot(items[i])
        osd()
    }
    // Progress of the episode being left is saved before the index moves. The queue index and the
    // slot then follow, so other screens see the new episode.
    fun playNext() {
        val n = next ?: return
        saveProgress()
        stillAsk = false
        index.intValue += 1
        EpisodeQueue.index = index.intValue
        setSlot(n)
    }
    // Opening a panel also counts as interaction.
    fun openPanel(p: String) { panel = p; interaction.intValue++ }
    // Closes the innermost layer first: the panel, then pending digits, then the info overlay;
    // only then does it leave the player.
    fun back() {
        when {
            panel != null -> panel = null
            digits.isNotEmpty() -> digits = ""
            showInfo -> showInfo = false
            else -> onClose()
        }
    }

    // ── the player's life ────────────────────────────────────────────────────────
    // Latest key handler and leave step, for callers that outlive this composition's values.
    val keys = remember { arrayOf<(KeyEvent) -> Boolean>({ false }) }
    // rememberUpdatedState lets dispose run the latest lambda, which captures the item and source
    // playing at the end rather than at the start.
    val leave = rememberUpdatedState {
        saveProgress()
        Graph.appScope.launch(block = StopWatchIfIdle(current.src.orEmpty()))
    }
    // Runs once per composition of the player. Setup marks the player active, routes outside keys
    // here and, for live, marks the shared player fullscreen and keeps it.
    DisposableEffect(Unit) {
        PlayerSignals.active = true
        PlayerSignals.playerKeys = { e -> keys[0](e) }
        if (live) { LivePlayer.fullscreen = true; LivePlayer.keep() }
        onDispose {
            PlayerSignals.active = false
            PlayerSignals.playerKeys = null
            PlayerSignals.unregisterVod(VOD_TOKEN)
            // leave runs first, before the controller is stopped or released.
            leave.value()
            if (live) {
                LivePlayer.fullscreen = false
                LivePlayer.stop()
            } else controller.release()
        }
    }
    // A zap to a channel of another source ends the watch on the old one.
    val watchSrc = current.src
    // Holds the source of the previous run. The first run compares equal, so nothing is stopped
    // then.
    val lastSrc = remember { mutableStateOf(watchSrc) }
    LaunchedEffect(watchSrc) {
        // The old source's watch session is ended on appScope, so it finishes even if this effect
        // is cancelled.
        if (lastSrc.value != watchSrc) Graph.appScope.launch(block = StopWatchSession(lastSrc.value))
        lastSrc.value = watchSrc
    }
    LaunchedEffect(current.key) {
        // Each new item re-registers under the same token with its stream id and source.
        if (!live) PlayerSignals.registerVod(VOD_TOKEN, PlayerSignals.Watching(streamIdOf(current.key), current.src, false))
    }
    // Keyed on settings becoming non-null, so this runs when the first settings arrive. Later
    // emissions do not overwrite an aspect picked in the panel.
    LaunchedEffect(settings != null) {
        settings?.let { aspect = it.aspectMode; still.enabled = it.askStillWatching }
    }

    // Live plays at once (keeping a preview of the same channel); a title first looks for its resume point.
    LaunchedEffect(current.key, playNonce) {
        // Cleared first, so Continue from the stopped prompt hides that prompt.
        stopped = false
        if (live) {
            // The live player is told to play only when it is on another URL or is not active. A
            // preview of the same channel keeps playing without a restart. currentUrl records what
            // it now plays.
            if (LivePlayer.currentUrl != current.url || !controller.isActiveSnapshot()) {
                controller.play(current.url, current.title, current.icon, live = true, smartFallback = true)
                LivePlayer.currentUrl = current.url
            }
            return@LaunchedEffect
        }
        // Uses watchPid when the client is loaded; otherwise it resolves a client itself, since
        // this can run before produceState fills client.
        val pid = watchPid ?: (Graph.clientForPid(current.src) ?: runCatching { Graph.activeClient() }.getOrNull())?.profile?.id
        // A failed read gives null, which starts from 0.
        val saved = pid?.let { runCatching { Graph.watch.get(Graph.scoped(it), current.key) }.getOrNull() }
        // A saved point past 0 and not finished is offered, and the prompt's answers then set
        // startAt; otherwise playback starts at once from 0. For example, 12 minutes saved in an
        // unfinished film offers a resume at 12:00.
        if (saved != null && saved.positionMs > 0 && !saved.finished) resumeOffer = saved else startAt = 0L
    }
    // The point as this composition keys it: the effect above may set it before this one starts.
    val begin = startAt
    // Waits while startAt is null, meaning the resume answer is still pending.
    LaunchedEffect(current.key, begin) {
        val at = begin ?: return@LaunchedEffect
        // A finished download of this title plays from its local file.
        controller.play(Downloads.resolve(current.url), current.title, current.icon, live = false, startMs = at)
        // Recorded only after play is called. This enables mine, and with it the end checks, for
        // this item.
        playingKey = current.key
        // The speed picked earlier carries over to each new item.
        controller.setRate(speed)
    }
    // Keyed on a boolean, so this runs each time the state enters Playing and applies the shared
    // volume and mute.
    LaunchedEffect(state is PlaybackState.Playing) {
        if (state is PlaybackState.Playing) controller.setVolume(PlayerVolume.level, PlayerVolume.muted)
    }
    // The end of a title: marked finished; an episode queue moves on unless still-watching asks first.
    LaunchedEffect(current.key, nearEnd) {
        // Launched in this effect's scope, so a change of item or of nearEnd before it completes
        // cancels the launch.
        val p = watchPid
        if (nearEnd && p != null) launch(block = MarkWatchFinished(p, current.key, dur))
    }
    LaunchedEffect(current.key, ended) {
        // Runs when ended turns true. With a next episode, it either asks still-watching first or
        // moves straight on. Without one, it shows the bar so the controls are in reach.
        if (!ended) return@LaunchedEffect
        if (next != null) { if (still.beforeAutoplay()) stillAsk = true else playNext() } else osd()
    }
    // Live: ask after a long time without input; no answer stops playback.
    LaunchedEffect(live, stillAsk, stopped) {
        if (!live || stopped) return@LaunchedEffect
        if (!stillAsk) {
            while (true) {
                delay(still.msUntilLiveAsk().coerceAtLeast(1_000L))
                if (still.askOnLive()) { stillAsk = true; return@LaunchedEffect }
            }
        }
        // No answer in time: the prompt closes, the stopped prompt takes its place, playback stops
        // and the source's watch session ends.
        delay(StillWatching.LIVE_ANSWER_SECONDS * 1_000L)
        stillAsk = false
        stopped = true
        controller.stop()
        Graph.appScope.launch(block = StopWatchSession(current.src))
    }
    // Sleep timer: pauses when it runs out.
    LaunchedEffect(sleepMin) {
        if (sleepMin <= 0) return@LaunchedEffect
        delay(sleepMin * 60_000L)
        controller.pause()
        sleepMin = 0
        Toasts.show(ctx.getString(R.string.player_paused_sleep), true)
    }
    // Any change of these keys cancels the pending delay and starts over. Nothing is scheduled
    // while the bar is hidden, a panel is open or playback is paused.
    LaunchedEffect(showOsd.value, interaction.intValue, panel, paused) {
        if (showOsd.value && panel == null && !paused) { delay(OSD_HIDE_MS); showOsd.value = false }
    }
    // Each new digit restarts the wait. For example, typing 1 then 2 within 1.5 s looks up channel
    // 12. A negative index means no such channel, and only the digits are cleared.
    LaunchedEffect(digits) {
        if (digits.isEmpty()) return@LaunchedEffect
        delay(DIGIT_WAIT_MS)
        val i = channelIndexForNumber(items, digits.toInt())
        digits = ""
        if (i >= 0) zap(i)
    }
    // Reset to null when the item or client changes, and fetched only for live with a client. It
    // polls again when the current programme ends, clamped to 5–60 s. For example, a programme
    // ending in 3 minutes gives a 60 s wait, one ending in 2 s gives 5 s, and no guide gives 60 s.
    val nowNext by produceState<NowNext?>(null, current.key, client) {
        value = null
        val c = client ?: return@produceState
        if (!live) return@produceState
        while (true) {
            val nn = runCatching { c.epg.nowNext(streamIdOf(current.key)) }.getOrNull()
            value = nn
            val until = nn?.now?.stopMs?.minus(Graph.nowMs()) ?: 60_000L
            delay(until.coerceIn(5_000L, 60_000L))
        }
    }
    // Cleared first, so one channel's list never shows on another. The srcId comes from a number
    // right after "?src=" in the live URL; if that part is missing or not a bare number, it falls
    // back to the primary source, then to 0.
    LaunchedEffect(current.key, client) {
        groupSources.value = emptyList()
        val c = client ?: return@LaunchedEffect
        if (!live) return@LaunchedEffect
        val list = c.streamSources(streamIdOf(current.key))
        currentSrcId.longValue = LivePlayer.currentUrl?.substringAfter("?src=", "")?.toLongOrNull()
            ?: list.firstOrNull { it.isPrimary }?.srcId ?: 0L
        groupSources.value = list
    }

    // ── keys ─────────────────────────────────────────────────────────────────────
    val prompt = resumeOffer != null || stillAsk || stopped || pinAsk != null || state is PlaybackState.Failed
    // Shown for films, series and episodes while the position is before introMs and introMs is
    // shorter than the duration. It is hidden under panels and prompts. For example, a 90 s
    // setting on a 45-minute episode shows it for the first 90 s.
    val intro = mine && current.type in listOf("movie", "series", "episode") && pos < introMs && introMs < dur && panel == null && !prompt
    // Returns true when the key is used. Only key-down counts, and every key counts as
    // still-watching input. An open panel gets only Back here, and other keys return false so the
    // panel handles them. Any key answers the still-watching prompt and moves on when there is a
    // next episode. Other prompts allow only Back, which leaves the player.
    val onKey: (KeyEvent) -> Boolean = handler@{ e ->
        if (!Keys.down(e)) return@handler false
        still.onInput()
        if (panel != null) {
            if (Keys.isBack(e)) { back(); return@handler true }
            return@handler false
        }
        if (stillAsk) {
            stillAsk = false
            if (next != null) playNext()
            return@handler true
        }
        if (prompt) {
            if (Keys.isBack(e)) { onClose(); return@handler true }
            return@handler false
        }
        // The first matching branch wins. OK shows a hidden bar; otherwise it opens the guide on
        // live or toggles play on a title. Digits append and keep the last four, so "12345"
        // becomes "2345". The plain arrow branch catches only arrows the earlier branches didn't
        // take, such as Up on a title, and just shows the bar.
        val d = Keys.digit(e)
        when {
            Keys.isBack(e) -> back()
            Keys.isMenu(e) -> openPanel("settings")
            Keys.isOk(e) -> if (!showOsd.value) osd() else if (live) openPanel("guide") else controller.togglePlay()
            Keys.isPlayPause(e) -> { controller.togglePlay(); osd() }
            live && d != null -> digits = (digits + d).takeLast(4)
            live && (Keys.isChannelUp(e) || e.key == Key.DirectionUp) -> zap(index.intValue + 1)
            live && (Keys.isChannelDown(e) || e.key == Key.DirectionDown) -> zap(index.intValue - 1)
            !live && (e.key == Key.DirectionLeft || e.key == Key.MediaRewind) -> { controller.seekTo((pos - SEEK_MS).coerceAtLeast(0)); osd() }
            !live && (e.key == Key.DirectionRight || e.key == Key.MediaFastForward) -> { controller.seekTo(forward(pos, dur)); osd() }
            e.key == Key.DirectionLeft || e.key == Key.DirectionRight || e.key == Key.DirectionUp || e.key == Key.DirectionDown -> osd()
            live && e.key == Key.G -> openPanel("guide")
            // Sources open only when the channel has more than one.
            live && e.key == Key.S && groupSources.value.size > 1 -> openPanel("sources")
            e.key == Key.A -> openPanel("tracks")
            e.key == Key.I -> showInfo = !showInfo
            else -> return@handler false
        }
        true
    }
    // Reassigned on every composition, so the outside route always reaches this handler.
    keys[0] = onKey
    // Escape reaches the window's back dispatcher first; panels register their own handler over this one.
    BackHandler { back() }
    // When no panel or prompt is up, focus goes to the skip button if it is shown, else to the
    // root. The request comes after 60 ms, and runCatching absorbs the exception requestFocus
    // throws when its requester is not attached.
    LaunchedEffect(panel, prompt, intro) { if (panel == null && !prompt) { delay(60); runCatching { (if (intro) introFocus else rootFocus).requestFocus() } } }

    // ── screen ───────────────────────────────────────────────────────────────────
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("player")
            .focusRequester(rootFocus).focusable().onKeyEvent(onKey)
            .onPointerEvent(PointerEventType.Move) { if (!showOsd.value) osd() else interaction.intValue++ }
            .pointerInput(Unit) {
                // The press handler decides from showOsd and osdShownAt whether this tap should
                // show or hide the bar; the tap then applies it. Mouse moves show a hidden bar or
                // else restart its timer.
                detectTapGestures(
                    onPress = CheckTapTogglesOsd(showOsd, osdShownAt, tapShows),
                    onTap = {
                        still.onInput()
                        if (tapShows.value) osd() else showOsd.value = false
                    },
                )
            },
    ) {
        // The video always draws underneath, and the overlays below draw in order, with later ones
        // on top.
        VideoSurface(controller.frames, Modifier.fillMaxSize(), fitOf(aspect))

        // Loading shows recovery progress, either "switching source n/m" or "reconnecting n/m",
        // and otherwise a plain reading message. Failed shows the mapped words or the raw reason,
        // with Retry and Back.
        when (val s = state) {
            is PlaybackState.Loading -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = LocalBrand.current.accent)
                val r = recovery
                Text(
                    when {
                        r == null -> stringResource(R.string.player_reading)
                        r.switchingSource -> stringResource(R.string.play_switching_source) + " ${r.sourceIndex}/${r.sourceCount}"
                        else -> stringResource(R.string.play_reconnecting) + " ${r.attempt}/${r.of}"
                    },
                    color = Ink, modifier = Modifier.padding(top = Spacing.md),
                )
            }
            is PlaybackState.Failed -> PromptCard(
                stringResource(R.string.player_couldnt_play),
                failureRes(s.reason)?.let { stringResource(it) } ?: s.reason,
                stringResource(R.string.btn_retry) to { controller.retry() },
                stringResource(R.string.ph_back) to onClose,
            )
            else -> Unit
        }

        // The bar and a panel never show together; opening a panel hides the bar.
        if (showOsd.value && panel == null) {
            OsdTop(current, live, interaction, Modifier.align(Alignment.TopCenter))
            OsdBottom(
                live, paused, pos, dur, nowNext, interaction, Modifier.align(Alignment.BottomCenter),
                onPlayPause = { controller.togglePlay() },
                onBack10 = { controller.seekTo((pos - SEEK_MS).coerceAtLeast(0)) },
                onFwd10 = { controller.seekTo(forward(pos, dur)) },
                onPrev = { zap(index.intValue - 1) },
                onNext = { zap(index.intValue + 1) },
                onRecord = {
                    val c = client
                    val prog = nowNext?.now
                    if (c != null && prog != null) scope.launch(block = RecordProgrammeWithToast(ctx, c, current, prog))
                    else Toasts.show(ctx.getString(R.string.epg_no_guide))
                },
                onTracks = { openPanel("tracks") },
                onGuide = { openPanel("guide") },
                onSources = if (live && groupSources.value.size > 1) ({ openPanel("sources") }) else null,
                onSettings = { openPanel("settings") },
            )
        }
        // Shows the channel number being typed until the wait in the digits effect runs out.
        if (digits.isNotEmpty()) {
            Column(Modifier.align(Alignment.TopEnd).padding(Spacing.xxl).background(Surface.copy(alpha = 0.85f), RoundedCornerShape(Radius.md)).padding(Spacing.lg)) {
                Text(stringResource(R.string.player_channel_indicator), color = InkDim)
                Text(digits, color = Ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Live TV shows the stream's technical facts with the bar when the "stream info" setting is on.
        val osdInfo = live && showOsd.value && panel == null && settings?.showStreamInfo == true
        if (showInfo || osdInfo) StreamInfo(controller, Modifier.align(Alignment.TopStart).padding(Spacing.xl).padding(top = if (showOsd.value) Spacing.xxl else 0.dp))
        // Skipping seeks straight to the end of the intro span.
        if (intro) {
            TvButton(stringResource(R.string.player_skip_intro), Modifier.align(Alignment.BottomEnd).padding(Spacing.xxl).focusRequester(introFocus), primary = true) {
                controller.seekTo(introMs)
            }
        }
        // The up-next card follows nearEnd and stays hidden while still-watching asks or a panel
        // is open. Play now moves on at once.
        if (nearEnd && next != null && !stillAsk && panel == null) {
            Column(
                Modifier.align(Alignment.BottomEnd).padding(Spacing.xxl).widthIn(max = 360.dp)
                    .background(Surface.copy(alpha = 0.92f), RoundedCornerShape(Radius.md)).padding(Spacing.lg),
            ) {
                Text(stringResource(R.string.player_up_next), color = InkDim)
                Text(next.title, color = Ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                TvButton(stringResource(R.string.player_play_now), Modifier.padding(top = Spacing.sm), primary = true) { playNext() }
            }
        }

        // Either answer clears the offer and sets startAt, which starts playback through the begin
        // effect.
        resumeOffer?.let { saved ->
            PromptCard(
                stringResource(R.string.player_resume_title),
                stringResource(R.string.player_resume_msg) + " (${mmss(saved.positionMs)})",
                stringResource(R.string.player_resume) to { resumeOffer = null; startAt = saved.positionMs },
                stringResource(R.string.player_start_over) to { resumeOffer = null; startAt = 0L },
            )
        }
        // For an episode the prompt names the next one; on live it says how many seconds remain
        // before playback stops. Continue counts as input and, for an episode, moves on.
        if (stillAsk) {
            val n = next
            PromptCard(
                stringResource(if (n != null) R.string.still_title_show else R.string.still_title),
                if (n != null) StillWatching.episodeLine(n.season, n.episode, n.title, StillWatching.showFromTitle(n.title))
                else stringResource(R.string.still_stops_in, StillWatching.LIVE_ANSWER_SECONDS),
                stringResource(R.string.still_continue) to { still.onInput(); stillAsk = false; if (n != null) playNext() },
                stringResource(R.string.ph_back) to onClose,
            )
        }
        // A correct PIN marks the model unlocked before calling zap(i) again; dismissing drops the
        // request.
        pinAsk?.let { (m, i) ->
            PinPrompt(m.pin, stringResource(R.string.live_restricted_channel), onOk = { m.restrictUnlocked = true; pinAsk = null; zap(i) }, onDismiss = { pinAsk = null })
        }
        // Continue bumps playNonce, so the start effect runs again. That clears stopped and plays
        // again when the URL differs or the controller is not active.
        if (stopped) {
            PromptCard(
                stringResource(R.string.still_stopped), "",
                stringResource(R.string.still_continue) to { still.onInput(); playNonce++ },
                stringResource(R.string.ph_back) to onClose,
            )
        }

        // Panels are picked by name. Closing the subtitle search returns to the tracks panel
        // rather than to none, and the settings panel's aspect change is saved in the background.
        when (panel) {
            "settings" -> PlayerSettingsPanel(
                isLive = live,
                aspect = aspect,
                onAspect = { aspect = it; scope.launch { runCatching { Graph.settings.setAspect(it) } } },
                speed = speed,
                onSpeed = { speed = it; controller.setRate(it) },
                sleepMin = sleepMin,
                onSleep = {
                    sleepMin = it
                    Toasts.show(if (it > 0) ctx.getString(R.string.ph_sleep_set, it) else ctx.getString(R.string.ph_sleep_off))
                },
                onStreamInfo = { showInfo = !showInfo; panel = null },
                onExternal = {
                    val url = current.url
                    Graph.appScope.launch { runCatching { Desktop.getDesktop().browse(URI(url)) } }
                    panel = null
                },
                canMulti = live,
                multiLabel = if (Graph.maxConnections <= 1)
                    stringResource(R.string.player_multiview) + " · " + stringResource(R.string.ph_multiview_one_connection)
                else stringResource(R.string.player_multiview),
                onMultiView = {
                    panel = null
                    if (items.size < 2) Toasts.show(ctx.getString(R.string.multiview_none)) else onMultiView()
                },
                canFav = libPid != null,
                isFav = current.key in favKeys.value,
                onToggleFav = { libPid?.let { pid -> scope.launch { runCatching { Graph.library.toggleFav(pid, current) } } } },
                canLastChannel = live && PlaybackContext.lastIndex in items.indices && PlaybackContext.lastIndex != index.intValue,
                onLastChannel = { panel = null; zap(PlaybackContext.lastIndex) },
                onClose = { panel = null },
            )
            "tracks" -> TracksPanel(
                controller, audioDelay, subDelay, settings?.subtitleScale ?: 1,
                onAudioDelay = { audioDelay = it; controller.setAudioDelay(it) },
                onSubDelay = { subDelay = it; controller.setSubtitleDelay(it) },
                onSubScale = { controller.setSubtitleScale(it); scope.launch(block = SaveSubtitleScale(it)) },
                onSearch = { panel = "subsearch" },
                onClose = { panel = null },
            )
            "subsearch" -> SubtitleSearchPanel(
                controller = subtitles,
                request = remember(current.key) {
                    // Remembered per item. A title with a season searches by the show name taken
                    // from the title (or by the title when that is blank) plus season and episode;
                    // otherwise by the title and the slot's year.
                    val show = StillWatching.showFromTitle(current.title)
                    if (current.season > 0) SubtitleSearchRequest(query = show.ifBlank { current.title }, season = current.season, episode = current.episode)
                    else SubtitleSearchRequest(query = current.title, year = Playback.year)
                },
                appLanguage = settings?.appLanguage?.ifBlank { null } ?: Locale.getDefault().language,
                accountUser = settings?.opensubtitlesUsername.orEmpty(),
                accountToken = settings?.opensubtitlesToken.orEmpty(),
                onLogin = { u, p ->
                    when (val r = OpenSubtitlesApi.login(u, p)) {
                        is OsOutcome.Ok -> r.value.token?.takeIf { it.isNotBlank() }
                            .let { t -> if (t != null) { Graph.settings.setOpensubtitlesAccount(u, t); null } else "no token" }
                        is OsOutcome.LimitReached -> r.message
                        is OsOutcome.Error -> r.message
                    }
                },
                onLogout = { scope.launch(block = ClearSubtitlesAccount()) },
                onPicked = { controller.addSubtitle(it.path) },
                onClose = { panel = "tracks" },
            )
            "guide" -> GuidePanel(
                current, client,
                onRemind = { c, prog -> scope.launch(block = RemindOfProgramme(ctx, c, current, prog)); panel = null },
                onRecord = { c, prog -> scope.launch(block = RecordProgrammeWithToast(ctx, c, current, prog)); panel = null },
                onClose = { panel = null },
            )
            "sources" -> SourcesPanel(groupSources.value, currentSrcId.longValue, onClose = { panel = null }) { src ->
                scope.launch(block = SwitchLiveSource(current, streamIdOf(current.key), src, controller, groupSources, currentSrcId))
                // The panel closes at once while the switch runs in the screen's scope.
                panel = null
            }
        }
    }
}

/** Title, channel number and clock across the top. */
@Composable
private fun OsdTop(ref: MediaRef, live: Boolean, interaction: MutableIntState, modifier: Modifier) {
    // Ticks every second from Graph.nowMs, starting with the current time.
    val clock by produceState(Clock.hm(Graph.nowMs())) {
        while (true) { delay(1_000); value = Clock.hm(Graph.nowMs()) }
    }
    // Its pointer handler is given interaction, which the hide effect is keyed on.
    Row(
        modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).testTag("player-osd-top")
            .pointerInput(Unit, CountOsdTopTaps(interaction))
            .padding(horizontal = Spacing.xl, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The channel number shows only on live and only when it is above 0.
        if (live && ref.num > 0) Text("${ref.num}", color = InkDim, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = Spacing.md))
        Text(ref.title, color = Ink, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(clock, color = Ink, style = MaterialTheme.typography.titleLarge)
    }
}

/** Now/next or the position bar, and the control buttons (mouse; keys do the same). */
@Composable
private fun OsdBottom(
    live: Boolean, paused: Boolean, pos: Long, dur: Long, nowNext: NowNext?, interaction: MutableIntState, modifier: Modifier,
    onPlayPause: () -> Unit, onBack10: () -> Unit, onFwd10: () -> Unit, onPrev: () -> Unit, onNext: () -> Unit,
    onRecord: () -> Unit, onTracks: () -> Unit, onGuide: () -> Unit, onSources: (() -> Unit)?, onSettings: () -> Unit,
) {
    // Its pointer handler is given interaction, like the top row.
    Column(
        modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).testTag("player-osd")
            .pointerInput(Unit, CountOsdBottomTaps(interaction))
            .padding(horizontal = Spacing.xl, vertical = Spacing.md),
    ) {
        // Live shows the guide line and progress through the current programme instead of a
        // position bar.
        if (live) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.player_live), color = Ink, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(Offline, RoundedCornerShape(Radius.sm)).padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
                )
                val now = nowNext?.now
                Text(
                    now?.let { "${Clock.hm(it.startMs)}–${Clock.hm(it.stopMs)}  ${it.title}" } ?: stringResource(R.string.epg_no_guide),
                    color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = Spacing.md).weight(1f),
                )
            }
            nowNext?.now?.let { p ->
                val span = (p.stopMs - p.startMs).coerceAtLeast(1)
                LinearProgressIndicator(
                    progress = { ((Graph.nowMs() - p.startMs).toFloat() / span).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.xs),
                    color = LocalBrand.current.accent,
                )
            }
            nowNext?.next?.let { n ->
                Text("${stringResource(R.string.player_next_programme)}: ${Clock.hm(n.startMs)}  ${n.title}", color = InkDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        } else {
            // The fraction of the title played, or 0 while the duration is unknown.
            LinearProgressIndicator(
                progress = { if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.xs),
                color = LocalBrand.current.accent,
            )
            Row {
                Text(mmss(pos), color = Ink)
                Spacer(Modifier.weight(1f))
                Text(if (dur > 0) mmss(dur) else "", color = InkDim)
            }
        }
        // Live gets channel previous and next, record and guide. The sources button appears only
        // when a callback is given.
        Row(Modifier.fillMaxWidth().padding(top = Spacing.sm), horizontalArrangement = Arrangement.Center) {
            if (live) OsdButton(Icons.Filled.SkipPrevious, R.string.player_cd_prev_channel, onPrev)
            else OsdButton(Icons.Filled.Replay10, R.string.player_cd_back_10, onBack10)
            OsdButton(if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause, R.string.player_cd_play_pause, onPlayPause)
            if (live) OsdButton(Icons.Filled.SkipNext, R.string.player_cd_next_channel, onNext)
            else OsdButton(Icons.Filled.Forward10, R.string.player_cd_forward_10, onFwd10)
            if (live) {
                OsdButton(Icons.Filled.FiberManualRecord, R.string.player_cd_record, onRecord)
                OsdButton(Icons.Filled.DateRange, R.string.ph_guide, onGuide)
                onSources?.let { OsdButton(Icons.Filled.SwapHoriz, R.string.player_sources, it) }
            }
            OsdButton(Icons.Filled.Subtitles, R.string.player_cd_audio_subtitles, onTracks)
            OsdButton(Icons.Filled.Settings, R.string.nav_settings, onSettings)
        }
    }
}

/** A bar button for the mouse; it never takes focus, so keys keep driving the player. */
@Composable
private fun OsdButton(icon: ImageVector, label: Int, onClick: () -> Unit) {
    // With canFocus false, D-pad focus never lands here and stays on the player.
    IconButton(onClick, Modifier.focusProperties { canFocus = false }) {
        Icon(icon, contentDescription = stringResource(label), tint = Ink)
    }
}

/** A centred question with two answers; the first takes the focus. */
@Composable
private fun PromptCard(title: String, text: String, first: Pair<String, () -> Unit>, second: Pair<String, () -> Unit>) {
    // Remembered per prompt; the effect at the end of this function requests it.
    val focus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 520.dp).background(Surface, RoundedCornerShape(Radius.lg)).padding(Spacing.xl).testTag("player-prompt"),
        ) {
            Text(title, color = Ink, style = MaterialTheme.typography.titleLarge)
            if (text.isNotEmpty()) Text(text, color = InkDim, modifier = Modifier.padding(top = Spacing.sm))
            // Nothing lies around the two buttons: Up/Down and the outer Left/Right stay on them.
            Row(
                Modifier.padding(top = Spacing.lg)
                    .onPreviewKeyEvent { Keys.down(it) && (it.key == Key.DirectionUp || it.key == Key.DirectionDown) },
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                TvButton(first.first, Modifier.focusRequester(focus).onPreviewKeyEvent { Keys.down(it) && it.key == Key.DirectionLeft }, primary = true, onClick = first.second)
                TvButton(second.first, Modifier.onPreviewKeyEvent { Keys.down(it) && it.key == Key.DirectionRight }, onClick = second.second)
            }
        }
    }
    // Keyed on the title, so a different prompt in this place takes focus again. The 60 ms delay
    // and runCatching match the player's own focus request.
    LaunchedEffect(title) { delay(60); runCatching { focus.requestFocus() } }
}

/** Facts of what is decoding, refreshed every second. */
@Composable
private fun StreamInfo(controller: PlayerController, modifier: Modifier) {
    // Read once at once, then re-read every second for as long as the overlay is shown.
    val s by produceState(controller.stats()) { while (true) { delay(1_000); value = controller.stats() } }
    Column(modifier.background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(Radius.sm)).padding(Spacing.md)) {
        // Frame rate is shown to two decimals, for example "25.00 fps".
        Text("${s.width}×${s.height}  ${s.videoCodec.orEmpty()}  ${"%.2f".format(s.fps)} fps  ${s.videoBitrateKbps} kbps", color = Ink)
        Text("${s.audioCodec.orEmpty()}  ${s.audioChannels} ch  ${s.sampleRateHz} Hz  · ${s.bufferedPct}%", color = InkDim)
    }
}

/** Audio and subtitle tracks, their delays and the subtitle size. */
@Composable
private fun TracksPanel(
    controller: PlayerController, audioDelay: Long, subDelay: Long, subScale: Int,
    onAudioDelay: (Long) -> Unit, onSubDelay: (Long) -> Unit, onSubScale: (Int) -> Unit,
    onSearch: () -> Unit, onClose: () -> Unit,
) {
    // Names the open sub-picker: "audio", "sub" or "size"; null shows the main list.
    var picker by remember { mutableStateOf<String?>(null) }
    // Bumped after a track is picked, so the list is read again and the check mark moves.
    var rev by remember { mutableIntStateOf(0) }
    val tracks = remember(rev) { controller.tracks() }
    val focus = remember { FocusRequester() }
    // From -2000 to 2000 ms in steps of 250, which gives 17 choices.
    val delays = (-2_000L..2_000L step 250L).map { "${it} ms" to it }
    PlayerPanelShell(
        onDismiss = onClose,
        onBack = { if (picker != null) picker = null else onClose() },
        firstFocus = focus,
        focusKey = picker,
    ) {
        when (picker) {
            "audio" -> PanelPicker(stringResource(R.string.panel_audio_delay), delays, audioDelay, focus) { onAudioDelay(it); picker = null }
            "sub" -> PanelPicker(stringResource(R.string.panel_subtitle_delay), delays, subDelay, focus) { onSubDelay(it); picker = null }
            "size" -> PanelPicker(
                stringResource(R.string.settings_subtitle_size),
                listOf(stringResource(R.string.panel_small) to 0, stringResource(R.string.panel_normal) to 1, stringResource(R.string.panel_large) to 2),
                subScale, focus,
            ) { onSubScale(it); picker = null }
            else -> {
                val audio = tracks.filter { it.type == TrackType.AUDIO }
                val subs = tracks.filter { it.type == TrackType.TEXT }
                // The first row that asks gets focus. With no audio tracks, focus goes to the
                // first subtitle row, or to the search row when there are none.
                var first = true
                fun focusOnce(): FocusRequester? = if (first) { first = false; focus } else null
                PanelHeader(stringResource(R.string.panel_audio))
                // Zero or one audio track shows a note, but any single track is still listed below
                // it.
                if (audio.size <= 1) Text(stringResource(R.string.panel_one_audio), color = InkDim, modifier = Modifier.padding(Spacing.sm))
                audio.forEachIndexed { i, t -> TrackRow(t, i, focusOnce()) { controller.selectTrack(t); rev++ } }
                PanelHeader(stringResource(R.string.panel_subtitles))
                subs.forEachIndexed { i, t -> TrackRow(t, i, focusOnce()) { controller.selectTrack(t); rev++ } }
                PanelValueRow(stringResource(R.string.panel_search_subtitles), "", focusOnce(), onSearch)
                PanelHeader(stringResource(R.string.panel_sync_size))
                PanelValueRow(stringResource(R.string.panel_audio_delay), "$audioDelay ms") { picker = "audio" }
                PanelValueRow(stringResource(R.string.panel_subtitle_delay), "$subDelay ms") { picker = "sub" }
                // 0 is small, 2 is large, and anything else shows as normal.
                PanelValueRow(
                    stringResource(R.string.settings_subtitle_size),
                    stringResource(when (subScale) { 0 -> R.string.panel_small; 2 -> R.string.panel_large; else -> R.string.panel_normal }),
                ) { picker = "size" }
            }
        }
    }
}

@Composable
private fun TrackRow(t: TrackOption, i: Int, focus: FocusRequester?, onClick: () -> Unit) {
    val label = when {
        // A subtitle entry with a negative id stands for no subtitles. Other tracks use their
        // label, else "track n" counted from 1.
        t.type == TrackType.TEXT && t.id < 0 -> stringResource(R.string.panel_no_subtitles)
        t.label.isNotBlank() -> t.label
        else -> stringResource(R.string.player_track_n, i + 1)
    }
    PanelValueRow(label, if (t.selected) "✓" else "", focus, onClick)
}

/** The channel's guide; a programme offers Remind me (before it starts) and Record. */
@Composable
private fun GuidePanel(
    ref: MediaRef, client: XtreamClient?,
    onRemind: (XtreamClient, Programme) -> Unit, onRecord: (XtreamClient, Programme) -> Unit, onClose: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    var picked by remember { mutableStateOf<Programme?>(null) }
    // Keeps only programmes that have not ended yet. No client or a failed fetch gives an empty
    // list, and null means it is still loading.
    val list by produceState<List<Programme>?>(null, ref.key, client) {
        val c = client ?: run { value = emptyList(); return@produceState }
        val now = Graph.nowMs()
        value = runCatching { c.epg.programmes(streamIdOf(ref.key), 12) }.getOrDefault(emptyList()).filter { it.stopMs > now }
    }
    // focusKey pairs the picked programme with the list size, so focus is placed again when a
    // programme is picked or when the list arrives.
    PlayerPanelShell(onDismiss = onClose, onBack = { if (picked != null) picked = null else onClose() }, firstFocus = focus, focusKey = picked to list?.size) {
        val p = picked
        if (p != null && client != null) {
            PanelHeader("${Clock.hm(p.startMs)}  ${p.title}")
            if (p.description.isNotBlank()) Text(p.description, color = InkDim, maxLines = 6, modifier = Modifier.padding(Spacing.sm))
            // Remind me is offered only before the start. When it is there it takes focus;
            // otherwise Record does.
            if (p.startMs > Graph.nowMs()) PanelValueRow(stringResource(R.string.epg_remind_me), "", focus) { onRemind(client, p) }
            PanelValueRow(stringResource(R.string.epg_record_programme), "", if (p.startMs > Graph.nowMs()) null else focus) { onRecord(client, p) }
        } else {
            PanelHeader(stringResource(R.string.ph_guide) + " · " + ref.title)
            val l = list.orEmpty()
            // The no-guide text shows only once loading has finished with nothing; while loading,
            // the list area stays empty.
            if (list != null && l.isEmpty()) Text(stringResource(R.string.epg_no_guide), color = InkDim, modifier = Modifier.padding(Spacing.sm))
            l.forEachIndexed { i, prog ->
                PanelValueRow(prog.title, Clock.hm(prog.startMs), if (i == 0) focus else null) { picked = prog }
            }
        }
    }
}

/** The sources of a live channel; picking one switches to it. */
@Composable
private fun SourcesPanel(sources: List<StreamSource>, currentId: Long, onClose: () -> Unit, onPick: (StreamSource) -> Unit) {
    val focus = remember { FocusRequester() }
    PlayerPanelShell(onDismiss = onClose, onBack = onClose, firstFocus = focus, focusKey = sources.size) {
        PanelHeader(stringResource(R.string.player_sources))
        Text(stringResource(R.string.panel_sources_help), color = InkDim, modifier = Modifier.padding(Spacing.sm))
        val main = stringResource(R.string.ph_source_main)
        sources.forEachIndexed { i, s ->
            val name = listOf(s.label.ifBlank { s.quality }.ifBlank { "#${s.srcId}" }, if (s.isPrimary) main else "")
                .filter { it.isNotEmpty() }.joinToString(" · ")
            // The one playing is marked as playing whatever its status; otherwise online and
            // offline are shown as such, and any other status counts as untested.
            val status = when {
                s.srcId == currentId -> stringResource(R.string.panel_playing)
                s.status == "online" -> stringResource(R.string.panel_online)
                s.status == "offline" -> stringResource(R.string.panel_offline)
                else -> stringResource(R.string.panel_untested)
            }
            // Focus goes to the source playing now, or to the first row when none matches the
            // current id.
            PanelValueRow(name, status, if (s.srcId == currentId || (i == 0 && sources.none { it.srcId == currentId })) focus else null) { onPick(s) }
        }
    }
}
