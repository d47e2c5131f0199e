/*
 * Builds the desktop window's Compose content. It localises the context, applies the theme with an
 * accent from settings or the brand, and hosts one navigator whose top screen is drawn under a
 * licence lock, a viewer picker and app-wide prompts. The start screen is decided once from the
 * active profile and settings, and an optional opening PIN is asked before anything else is
 * composed. Long-running work is split between process-wide coroutines on the app scope, started
 * once, and effects tied to the root composition. Hand-offs between parts go through shared
 * singletons such as Playback, PendingWatch and PlayerSignals, which the composition reads and
 * then clears.
 */
package com.ixtato.player.desktop

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtato.player.AccountRemovedNotice
import com.ixtato.player.BuildConfig
import com.ixtato.player.LiveStart
import com.ixtato.player.PendingActivation
import com.ixtato.player.PendingDeepPlay
import com.ixtato.player.PendingWatch
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackArt
import com.ixtato.player.PlaybackContext
import com.ixtato.player.PlaybackSession
import com.ixtato.player.PlayerSignals
import com.ixtato.player.EpisodeQueue
import com.ixtato.player.R
import com.ixtato.player.core.LocaleHelper
import com.ixtato.player.data.AppUpdater
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.UpdateOffer
import com.ixtato.player.feature.detail.MovieDetailScreen
import com.ixtato.player.feature.detail.SeriesDetailScreen
import com.ixtato.player.feature.live.PinPrompt
import com.ixtato.player.feature.multiview.MultiViewScreen
import com.ixtato.player.feature.onboarding.OnboardingScreen
import com.ixtato.player.feature.player.PlayerScreen
import com.ixtato.player.feature.profiles.ViewerGate
import com.ixtato.player.feature.profiles.ViewerPicker
import com.ixtato.player.feature.shell.HomeShell
import com.ixtato.player.feature.shell.TvButton
import com.ixtato.player.licence.DeviceLink
import com.ixtato.player.licence.LicenceRepository
import com.ixtato.player.licence.LicenceVerdict
import com.ixtato.player.playback.Recorder
import com.ixtato.player.playback.ReminderScheduler
import com.ixtato.player.ui.theme.Canvas
import com.ixtato.player.ui.theme.IxtaToTheme
import com.ixtato.player.ui.theme.InkDim
import com.ixtato.player.ui.theme.Radius
import com.ixtato.player.ui.theme.Spacing
import com.ixtato.player.ui.theme.Surface
import com.ixtato.player.ui.theme.toColorOrNull
import com.ixtato.player.ui.tv.Navigator
import com.ixtato.player.ui.tv.Screen
import com.ixtato.player.ui.tv.Toasts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How often the watched stream is reported, and how often the inbox is asked. */
private const val HEARTBEAT_MS = 60_000L
private const val INBOX_MS = 60_000L

/** Licence notices show when this many days or fewer are left. */
private const val NOTICE_DAYS = 7

/** Process-wide services the window starts once. */
@Volatile private var servicesStarted = false

/** Counts playlists pushed to this device through its inbox. */
private var pushedPlaylists by mutableIntStateOf(0)

/**
 * Starts, once per process: the device link, the inbox check (a pushed playlist is added, a
 * message is shown), the heartbeat of whatever is watched, and the update check.
 */
private fun startServices(ctx: Context) {
    // A later call, such as when Root is composed again, returns here, so no loop is launched
    // twice.
    if (servicesStarted) return
    servicesStarted = true
    // The device link loop gets the label "desktop" and a lambda that reads the device model when
    // asked.
    Graph.appScope.launch { DeviceLink.loop("desktop") { Build.MODEL } }
    Graph.appScope.launch {
        while (true) {
            // Each pass asks once. A pushed playlist is added without a prompt and bumps the
            // counter that Root watches, a message goes to the prompt overlay, and null means
            // nothing is waiting.
            when (val box = Graph.licenceRepo.checkInbox()) {
                is LicenceRepository.Inbox.Playlist -> {
                    // runCatching keeps a failed add from ending the loop, and the counter is
                    // bumped either way.
                    runCatching { Graph.addPushedQuietly(box.profile) }
                    pushedPlaylists++
                }
                is LicenceRepository.Inbox.Message -> PlayerSignals.adminMsg = box.text
                null -> Unit
            }
            delay(INBOX_MS)
        }
    }
    Graph.appScope.launch {
        // The device id is read once before the loop; if the read fails, heartbeats carry an empty
        // id.
        val dev = runCatching { Graph.settings.deviceId() }.getOrDefault("")
        while (true) {
            // Because the wait comes first, the first heartbeat goes out a minute after start.
            delay(HEARTBEAT_MS)
            // Nothing is sent while nothing is being watched, and that minute is simply skipped.
            val w = PlayerSignals.watching() ?: continue
            // The client for the stream's own source is preferred, with the active client as
            // fallback; with neither, this minute is skipped.
            val client = Graph.clientForPid(w.src) ?: Graph.activeClient() ?: continue
            // The block is invoked directly with this coroutine as its scope, so each send
            // finishes before the next delay starts.
            SendWatchHeartbeat(client, w, dev, "")(this)
        }
    }
    // The update check runs once per process, and any offer found is parked in UpdateOffer for the
    // Overlays prompt.
    Graph.appScope.launch { AppUpdater.checkForUpdate(ctx)?.let { UpdateOffer.pending = it } }
}

/**
 * The window's content: the localised [LocalContext], the brand's theme and the [Root].
 */
@Composable
fun DesktopApp(toggleFullscreen: () -> Unit) {
    val tag by LocaleHelper.tag.collectAsState()
    // Keyed on the locale tag, so changing language rebuilds the localised context and everything
    // that reads LocalContext.
    val ctx = remember(tag) { LocaleHelper.localised(DesktopContext.instance) }
    // The brand snapshot is the initial value, so the very first frame already uses the brand's
    // accent.
    val brand by Graph.brand.config.collectAsState(initial = Graph.brandSnapshot)
    // Settings stay null until the first value arrives, which leaves only the brand accent to
    // choose from.
    val settings by Graph.settings.settings.collectAsState(initial = null)
    CompositionLocalProvider(LocalContext provides ctx) {
        // The accent chosen in settings ("#RRGGBB") wins over the brand's; "" keeps the brand's.
        IxtaToTheme(accent = settings?.accentOverride?.toColorOrNull() ?: brand.accentColor?.toColorOrNull()) {
            // A settings accent that toColorOrNull cannot read also falls back to the brand's
            // accent, and then to none.
            Root(toggleFullscreen)
        }
    }
}

/** Where the app opens, whether "who's watching" is asked first and the PIN asked before anything ("" for none). */
private class Start(val screen: Screen, val pick: Boolean, val pin: String)

/**
 * Holds the [Navigator] and draws its top screen, with the licence lock, the viewer picker and
 * the app-wide overlays over it; runs the watch heartbeat and turns reminders and recorder
 * messages into the reminder alert and toasts.
 */
@Composable
private fun Root(toggleFullscreen: () -> Unit) {
    /**
     * The start state is null until the block assigns it. A failed profile read counts as no
     * profile, and a failed settings read means no opening PIN.
     */
    val start by produceState<Start?>(null) {
        val has = runCatching { Graph.profiles.activeProfile() }.getOrNull() != null
        val set = runCatching { Graph.settings.snapshot() }.getOrNull()
        // For example, an active profile, prepare() returning true and lockOnOpen with pinCheck
        // "1234" give Start(Home, true, "1234"). With no profile the result is Onboarding with no
        // picker, and && never calls prepare().
        value = Start(if (has) Screen.Home else Screen.Onboarding(), has && ViewerGate.prepare(), set?.takeIf { it.lockOnOpen }?.pinCheck.orEmpty())
    }
    val s = start
    if (s == null) {
        // Until start is known, only the blank canvas is drawn, so no screen flashes before the
        // choice is made.
        Box(Modifier.fillMaxSize().background(Canvas))
        return
    }
    // "Lock when the app opens": the parental PIN before any screen; a wrong one is refused and asked again.
    var pinAsk by remember { mutableStateOf(s.pin) }
    if (pinAsk.isNotBlank()) {
        // Toasts.Host is drawn here as well, because the normal host further down is not reached
        // while the PIN is asked.
        Box(Modifier.fillMaxSize().background(Canvas)) { PinPrompt(pinAsk, stringResource(R.string.status_locked), { pinAsk = "" }, {}); Toasts.Host() }
        return
    }
    /**
     * The navigator is remembered once, so it and its stack survive recomposition; its first
     * screen is the chosen start screen.
     */
    val nav = remember { Navigator(s.screen) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo: LicenceRepository = Graph.licenceRepo
    /**
     * Cleared by the picker, which also releases the resume-on-start wait below.
     */
    var picking by remember { mutableStateOf(s.pick) }
    /**
     * resets is part of the onboarding key, so bumping it forces a fresh OnboardingScreen even
     * when the Onboarding value is equal.
     */
    var resets by remember { mutableIntStateOf(0) }
    val profiles by Graph.profiles.profiles.collectAsState(initial = null)
    /**
     * Null while profiles load, then true or false; the effects below act only on a definite
     * value.
     */
    val hasProfile = profiles?.isNotEmpty()
    val verdict by repo.verdict.collectAsState()
    /**
     * Starts off, so nothing locks until the profile or verdict effect turns the gate on.
     */
    var gateOn by remember { mutableStateOf(false) }

    /**
     * Remembered per navigator, so screens get a stable callback. The playback singletons are
     * filled before the player is navigated to.
     */
    val play: (MediaRef) -> Unit = remember(nav) {
        { ref ->
            scope.launch(block = AddToRecents(ref))
            Playback.url = ref.url
            Playback.title = ref.title
            Playback.key = ref.key
            Playback.type = ref.type
            Playback.src = ref.src
            Playback.art = PlaybackArt.forPlay(Playback.art, ref)
            if (ref.type == "live") {
                // A channel list set up by the caller is kept; a lone channel becomes its own list.
                val i = PlaybackContext.channels.indexOfFirst { it.key == ref.key }
                PlaybackSession.startLive(if (i >= 0) PlaybackContext.channels else listOf(ref), i.coerceAtLeast(0))
            } else if (EpisodeQueue.items.none { it.key == ref.key }) {
                // Reached only when the item is absent from EpisodeQueue, so playing an episode
                // that is already queued keeps the current queue.
                PlaybackSession.startVod()
            }
            // Replacing when Player is already on top keeps a single Player entry, so Back returns
            // to the screen playback was first opened from.
            if (nav.top == Screen.Player) nav.replace(Screen.Player) else nav.navigate(Screen.Player)
        }
    }

    /**
     * Back is intercepted only while there is a screen to pop; at the root it is left to the
     * system.
     */
    BackHandler(enabled = nav.stack.size > 1) { nav.pop() }

    // Start-up: the account check, the live tab's first-open mark, the hand-off slots and the
    // process-wide services.
    LaunchedEffect(Unit) {
        // The account check and resume run only when starting on Home, which means a profile
        // existed at start-up.
        if (s.screen == Screen.Home) {
            LiveStart.fresh = true
            launch {
                // Runs on IO, and any failure becomes null and is ignored.
                val r = withContext(Dispatchers.IO) { runCatching { Graph.checkActiveAccount() }.getOrNull() }
                // Onboarding is forced only if the check says Dead and no active profile remains.
                if (r is Graph.AccountCheck.Dead && Graph.profiles.activeProfile() == null) {
                    AccountRemovedNotice.code = r.code
                    // Bumping resets restarts the onboarding screen even if Onboarding was already
                    // on top.
                    resets++
                    nav.reset(Screen.Onboarding())
                }
            }
            // "Resume last channel at start": once the viewer is picked, the newest recent plays.
            if (PendingWatch.url == null) launch {
                // Suspends until picking turns false, which is immediate if no picker was needed.
                snapshotFlow { picking }.first { !it }
                if (runCatching { Graph.settings.snapshot().resumeOnStart }.getOrDefault(false))
                    // Only the active profile's newest recent is played; an empty list plays
                    // nothing.
                    Graph.profiles.activeProfile()?.let { Graph.library.recent(Graph.scoped(it.id)).first().firstOrNull() }?.let(play)
            }
        }
        // A watch request handed over before launch plays once, and its slots are cleared before
        // play so it cannot replay.
        PendingWatch.url?.let { url ->
            val key = PendingWatch.key
            // For example, the key "live:42" makes a live ref, while a null key uses the url as
            // key and title and plays it as a movie.
            val ref = MediaRef(key ?: url, PendingWatch.title ?: url, null, url, if (key?.startsWith("live:") == true) "live" else "movie")
            PendingWatch.clear()
            play(ref)
        }
        // Services start after the hand-offs and only once per process, however often this effect
        // runs.
        startServices(ctx)
    }
    // A playlist pushed to a device still on onboarding opens Home.
    val pushed = pushedPlaylists
    /**
     * Keyed on the counter, so each push re-runs the check; at zero the initial run does nothing.
     */
    LaunchedEffect(pushed) {
        if (pushed > 0 && nav.top is Screen.Onboarding) nav.reset(Screen.Home)
    }
    // Losing the last playlist (removed remotely or by the account check) goes back to onboarding.
    LaunchedEffect(hasProfile) {
        // Triggers only on false after profiles have loaded empty; the null value during loading
        // never triggers it.
        if (hasProfile == false && nav.top !is Screen.Onboarding) nav.reset(Screen.Onboarding())
        // evaluateCached is called before refresh, and both run inside this effect, which is
        // cancelled if hasProfile changes meanwhile.
        if (hasProfile == true && repo.gateApplies()) {
            gateOn = true
            repo.evaluateCached()
            repo.refresh()
        }
    }
    LaunchedEffect(verdict) {
        // Before any verdict exists, the gate and notices stay as they are.
        val v = verdict ?: return@LaunchedEffect
        // Recomputed on each verdict, so a gate that stops applying unlocks the app.
        gateOn = repo.gateApplies()
        // Only a Valid verdict carries a day count, so only a Valid verdict can show a notice.
        val days = (v as? LicenceVerdict.Valid)?.daysLeft ?: return@LaunchedEffect
        // For example, a trial with 7 days left shows the trial days text with 7, and 0 or fewer
        // days shows the today text.
        if (days <= NOTICE_DAYS) Toasts.show(
            when {
                days <= 0 -> ctx.getString(if (v.trial) R.string.licence_notice_trial_today else R.string.licence_notice_sub_today)
                else -> ctx.getString(if (v.trial) R.string.licence_notice_trial_days else R.string.licence_notice_sub_days, days)
            },
            true,
        )
    }
    /**
     * Both collections last as long as Root, and each reminder or recorder message is passed to
     * its handler object.
     */
    LaunchedEffect(Unit) { ReminderScheduler.due.collect(ShowReminderAlert) }
    LaunchedEffect(Unit) { Recorder.messages.collect(ToastRecorderMessage) }
    // A deep-play request names an item of the profile's recents or favourites.
    val deepKey = PendingDeepPlay.key
    /**
     * Keyed on the request, so each new key runs once; clearing the slot first stops it from
     * running again.
     */
    LaunchedEffect(deepKey) {
        deepKey ?: return@LaunchedEffect
        PendingDeepPlay.key = null
        val p = Graph.profiles.activeProfile() ?: return@LaunchedEffect
        val scoped = Graph.scoped(p.id)
        // Recents are searched before favourites, and an item found in neither plays nothing.
        val ref = Graph.library.recent(scoped).first().firstOrNull { it.key == deepKey }
            ?: Graph.library.favorites(scoped).first().firstOrNull { it.key == deepKey }
        ref?.let(play)
    }

    /**
     * Locks only when the gate applies and a non-Valid verdict exists; while the verdict is still
     * null, the app stays usable.
     */
    val locked = gateOn && verdict.let { it != null && it !is LicenceVerdict.Valid }
    Box(Modifier.fillMaxSize()) {
        when {
            // verdict!! holds because locked already requires a non-null verdict.
            locked -> LicenceLock(verdict!!)
            // The picker shows only while picking is on and the gate still reports a pending
            // choice.
            picking && ViewerGate.pending() -> ViewerPicker { picking = false }
            else -> when (val top = nav.top) {
                is Screen.Onboarding -> key(top, resets) {
                    OnboardingScreen(top.addToProfileId, top.withCode) {
                        // Finishing onboarding returns to the previous screen if there is one;
                        // otherwise Home becomes the only screen.
                        if (nav.stack.size > 1) nav.pop() else nav.reset(Screen.Home)
                    }
                }
                Screen.Home -> HomeShell(
                    onPlay = play,
                    onOpenMovie = { id, src -> nav.navigate(Screen.Movie(id, src)) },
                    onOpenSeries = { id, src -> nav.navigate(Screen.Series(id, src)) },
                    onAddSource = { addTo, withCode -> nav.navigate(Screen.Onboarding(addTo, withCode)) },
                )
                Screen.Player -> PlayerScreen(onClose = { nav.pop() }, onMultiView = { nav.navigate(Screen.MultiView) })
                Screen.MultiView -> MultiViewScreen(onClose = { nav.pop() })
                is Screen.Movie -> key(top) {
                    // key(top) gives each movie fresh state, so opening one movie from another
                    // does not reuse the old screen's state.
                    MovieDetailScreen(top.id, top.src, play, { id, src -> nav.navigate(Screen.Movie(id, src)) }) { nav.pop() }
                }
                is Screen.Series -> key(top) { SeriesDetailScreen(top.id, top.src, play) { nav.pop() } }
            }
        }
        // The link prompt is hidden while code onboarding is on top, so it does not ask again over
        // the screen that handles the code. Accepting replaces an onboarding screen already on top
        // rather than stacking another.
        Overlays(play, linkShown = !(nav.top.let { it is Screen.Onboarding && it.withCode })) {
            val byCode = Screen.Onboarding(withCode = true)
            if (nav.top is Screen.Onboarding) nav.replace(byCode) else nav.navigate(byCode)
        }
        // Drawn last, so toasts sit above both screens and prompts.
        Toasts.Host()
    }
}

/**
 * App-wide prompts over any screen: the reminder alert, the operator's and the kick messages,
 * the update offer and an activation link's "add playlist?".
 */
@Composable
private fun Overlays(play: (MediaRef) -> Unit, linkShown: Boolean, onLink: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val reminder = PlayerSignals.reminderAlert
    val kicked = PlayerSignals.kickedMsg
    val admin = PlayerSignals.adminMsg
    val update = UpdateOffer.pending
    // Null while linkShown is false, so the activation prompt waits until the code screen is gone.
    val link = PendingActivation.code?.takeIf { linkShown }
    when {
        // Only the first non-null prompt in this order shows: reminder, kick, admin, update, link.
        // The others wait until it is dismissed.
        reminder != null -> Prompt(
            reminder.programmeTitle,
            stringResource(R.string.reminder_starting_now) + " · " + stringResource(R.string.reminder_on_channel, reminder.channelTitle),
            stringResource(R.string.sports_watch) to {
                // The alert is cleared before play, so the prompt closes as the channel opens.
                PlayerSignals.reminderAlert = null
                play(MediaRef(reminder.channelKey, reminder.channelTitle, reminder.icon, reminder.url, "live"))
            },
            stringResource(R.string.btn_dismiss) to { PlayerSignals.reminderAlert = null },
        )
        kicked != null -> Prompt(null, kicked, stringResource(R.string.btn_ok) to { PlayerSignals.kickedMsg = null })
        admin != null -> Prompt(null, admin, stringResource(R.string.btn_ok) to { PlayerSignals.adminMsg = null })
        update != null -> Prompt(
            stringResource(R.string.update_available_title),
            stringResource(if (update.versionName == BuildConfig.VERSION_NAME) R.string.update_available_body_same else R.string.update_available_body),
            stringResource(R.string.btn_update_now) to {
                // The offer is cleared first, so the prompt closes while the download runs, and
                // the result text is shown as a toast.
                UpdateOffer.pending = null
                scope.launch { Toasts.show(AppUpdater.downloadAndInstall(ctx, update), true) }
            },
            stringResource(R.string.btn_later) to { UpdateOffer.pending = null },
        )
        link != null -> Prompt(
            stringResource(R.string.link_add_title),
            stringResource(R.string.link_add_body),
            stringResource(R.string.link_add_yes) to onLink,
            stringResource(R.string.btn_cancel) to { PendingActivation.clear() },
        )
    }
}

/** A card over a dimmed screen; the first action takes focus and Back picks the last one. */
@Composable
private fun Prompt(title: String?, body: String, vararg actions: Pair<String, () -> Unit>) {
    // One requester for the first action, kept across recompositions by remember.
    val first = remember { FocusRequester() }
    // Back runs the last action, so for a two-button prompt Back means dismiss.
    BackHandler { actions.last().second() }
    // Keyed on body, so a new message in the same slot takes focus again; runCatching covers a
    // request made before the button is attached.
    LaunchedEffect(body) { runCatching { first.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(520.dp).background(Surface, RoundedCornerShape(Radius.lg)).padding(Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            title?.let { Text(it, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
            // With no title the body uses the default colour; under a title it is dimmed.
            Text(body, color = if (title == null) Color.Unspecified else InkDim)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // The first action is drawn as primary and receives the initial focus.
                actions.forEachIndexed { i, (label, act) ->
                    TvButton(label, if (i == 0) Modifier.focusRequester(first) else Modifier, primary = i == 0, onClick = act)
                }
            }
        }
    }
}
