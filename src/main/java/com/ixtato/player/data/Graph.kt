package com.ixtato.player.data

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.datastore.preferences.core.Preferences
import coil.Coil
import coil.ImageLoader
import com.ixtato.player.BuildConfig
import com.ixtato.player.R
import com.ixtato.player.core.Diag
import com.ixtato.player.core.ErrorCause
import com.ixtato.player.core.HonestFailure
import com.ixtato.player.core.LocaleHelper
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.BrandDto
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.ConnectionProfile
import com.ixtato.player.core.net.Connectivity
import com.ixtato.player.core.net.EpgItem
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.Net
import com.ixtato.player.core.net.NetJson
import com.ixtato.player.core.net.UserInfo
import com.ixtato.player.core.net.asStringOrNull
import com.ixtato.player.licence.LicenceRepository
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

/**
 * Tiny hand-rolled dependency container (composition root). Stores are populated by [init]
 * from the application context.
 */
object Graph {
    /**
     * These are lateinit, so touching any of them before init() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profiles: ProfileStore; private set
    lateinit var library: Library; private set
    lateinit var settings: SettingsStore; private set
    lateinit var recordings: RecordingStore; private set
    lateinit var reminders: ReminderStore; private set
    lateinit var watch: WatchProgress; private set
    lateinit var searches: RecentSearches; private set
    lateinit var home: HomeLayout; private set
    lateinit var viewers: ViewerStore; private set
    // Store for recently opened web pages.
    lateinit var webRecents: WebRecents; private set
    // Channel-group preferences (show/hide + order).
    lateinit var groups: GroupPrefs; private set
    lateinit var smb: SmbStore; private set
    lateinit var content: ContentCache; private set
    lateinit var brand: BrandStore; private set
    // Device-local database.
    lateinit var localDb: LocalDb; private set
    // Licence token store and the repository built on top of it.
    lateinit var licence: LicenceStore; private set
    lateinit var licenceRepo: LicenceRepository; private set
    internal lateinit var appContext: Context
    private fun str(resId: Int): String = LocaleHelper.localised(appContext).getString(resId)

    @Volatile var brandSnapshot: BrandConfig = BrandConfig()
        internal set

    internal val _prewarmStatus = MutableStateFlow(PrewarmStatus(false, 0, 0))
    val prewarmStatus: StateFlow<PrewarmStatus> = _prewarmStatus.asStateFlow()

    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    // App-wide "refresh with the loading screen" signal; set by refreshWithLoader().
    private val _foregroundRefresh = MutableStateFlow(false)
    val foregroundRefresh: StateFlow<Boolean> = _foregroundRefresh.asStateFlow()

    // The running library sync or refresh, so a new one can cancel or skip it.
    private var syncJob: Job? = null
    /**
     * 10 minutes.
     */
    private const val EVENT_REFRESH_MS = 600_000L
    internal const val EVENT_GUIDE_FETCHES = 6

    /** Panel host from the build configuration. */
    val defaultHost: String get() = BuildConfig.DEFAULT_PANEL_HOST

    /** Account page URL derived from the default host. */
    val accountSiteUrl: String
        get() {
            val host = defaultHost.removePrefix("https://").removePrefix("http://").trimEnd('/')
            val site = if (host == "panel.example" || host == "panel-alt.example") "portal.example" else host
            return "$site/account"
        }

    /** Called after the playlists in [ids] moved to a new host: rewrites the old host text in the
     *  local database and clears the sync stamps of each moved playlist. */
    suspend fun hostMoved(ids: Set<String>) {
        Diag.d("host", "moved ${ids.size} playlist(s) to https://panel.example")
        // Waits up to about five seconds for the local database to be initialised.
        var i = 0
        while (!::localDb.isInitialized && i < 100) { delay(50); i++ }
        if (!::localDb.isInitialized) return
        try { localDb.replaceHostText(HostMove.textReplacements) } catch (e: Throwable) {}
        // Each playlist is marked in its own try, so one failure does not skip the rest.
        for (id in ids) try { localDb.markSynced(id, -1L, -1L) } catch (e: Throwable) {}
    }

    @Volatile var liveExt: String = "ts"

    // Device ↔ server clock offset — delivered passively via the Date response header.
    @Volatile var epgOffsetMs: Long = 0L
    @Volatile var clockSkewMs: Long = 0L

    /** True once a server Date header has been read this run. */
    @Volatile var clockChecked = false

    /** Parses the HTTP Date response header (GMT). */
    private val httpDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }

    // Clock-MOVEMENT detection state: we detect a CHANGE in the offset. armedSkewMs is the
    // offset at which detection was last armed. See clockMoved.
    @Volatile internal var armedSkewMs: Long = 0L

    /** Invoked when the device clock is detected to have moved against the server clock. */
    @Volatile var onClockMoved: (() -> Unit)? = null
    const val CLOCK_REARM_MS = 30_000L

    /** True when the wall clock moved more than 30s between [armed] and [now], in either
     *  direction. Pure decision so it can be tested directly. */
    internal fun clockMoved(armed: Long, now: Long): Boolean = kotlin.math.abs(now - armed) > 30_000L

    /**
     * Cap on concurrent connections reported by the last Xtream handshake,
     * clamped to [1, 8].
     */
    @Volatile var maxConnections: Int = 1
        private set

    /**
     * The Xtream handshake's user_info object, cached so the rest of the app
     * doesn't need a second round-trip. Null until a handshake succeeds.
     */
    @Volatile var accountInfo: UserInfo? = null
        private set

    // Cached preferences for synchronous reads, fed from the settings (GraphFollowSettings).
    @Volatile var tuneTimeoutMs: Long = 15_000L
    @Volatile var userAgent: String = ""
    @Volatile var ownDns: Boolean = true
    @Volatile var forceSwVideo: Boolean = false
    @Volatile var forceSwAudio: Boolean = false
    @Volatile var audioPassthrough: Boolean = false
    @Volatile var bufferSeconds: Int = 15
    /**
     * 48 hours.
     */
    @Volatile var epgRetentionMs: Long = 172_800_000L

    /** EPG retention in whole days, at least one. */
    internal fun epgWindowDays(): Int = (epgRetentionMs / 86_400_000L).toInt().coerceAtLeast(1)

    /** The guide window around now that LocalDb.epgForChannels reads: the EPG retention, at least
     *  one day, each way (as the guide grid scrolls). */
    val GUIDE_WINDOW_BACK_MS: Long get() = epgRetentionMs.coerceAtLeast(86_400_000L)
    val GUIDE_WINDOW_FWD_MS: Long get() = epgRetentionMs.coerceAtLeast(86_400_000L)

    @Volatile var animationsEnabled: Boolean = true
    /** Low-end mode setting: 0 auto (by RAM), 1 forced on, 2 forced off ([isLowRamBox]). */
    @Volatile var lowEndMode: Int = 0
    @Volatile var rememberTracks: Boolean = true
    @Volatile var subtitleScale: Int = 1
    @Volatile var clock24h: Boolean = true

    // Library sync counter, also published as [librarySeq] for observers.
    @Volatile var librarySyncSeq: Int = 0
        set(value) {
            // The setter mirrors every write into the flow; StateFlow skips equal values, so
            // writing the same number twice notifies observers once.
            field = value
            _librarySeq.value = value
        }
    private val _librarySeq = MutableStateFlow(0)
    val librarySeq: StateFlow<Int> get() = _librarySeq
    /**
     * 3 hours.
     */
    @Volatile var syncIntervalMs: Long = 3 * 60 * 60 * 1000L

    // Multi-viewer scoping. When activeViewerId is blank the un-scoped file keys are used.
    // activeViewerIsKids is cached so kids-gating can be read synchronously.
    @Volatile var activeViewerId: String = ""
    @Volatile var activeViewerIsKids: Boolean = false

    // This device's "hide adult content" preference, kept separate from activeViewerIsKids.
    // [hideAdult] below is the effective OR.
    @Volatile var hideAdultSetting: Boolean = false
    /**
     * Process-wide scope for background work. Because of SupervisorJob, one failing child does
     * not cancel its siblings.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Caching work runs on at most four parallel IO workers.
    private val cacheDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    // Holds off background bulk work while set.
    @Volatile var deferCaching = false
    /** Suspend until deferCaching clears, polling every 300ms. */
    internal suspend fun awaitNotBusy() { while (deferCaching) kotlinx.coroutines.delay(300) }
    private val syncMutex = Mutex()
    /**
     * Profile ids syncLibrary has already started, used to drop repeat keep-in-sync calls.
     */
    private val synced: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var eventJob: Job? = null
    private var eventsCheckedAt: Long = 0L

    internal val _liveListChanges = MutableStateFlow(0)
    val liveListChanges: StateFlow<Int> = _liveListChanges.asStateFlow()
    private var liveRefreshJob: Job? = null

    @Volatile private var srcClients: Map<String, XtreamClient> = emptyMap()
    @Volatile private var srcClientsKey: String = ""
    @Volatile private var srcRev: Int = 0
    @Volatile var lastClient: XtreamClient? = null

    /**
     * Ticks whenever the linked-device set changes; observers react to each new value.
     */
    private val _deviceChanges = MutableStateFlow(0)
    val deviceChanges: StateFlow<Int> = _deviceChanges.asStateFlow()

    // The start-up collectors of the last init(), cancelled when init() builds new stores.
    private var initJobs: Job? = null

    /**
     * This is device time corrected by the last measured server skew.
     */
    fun nowMs(): Long = System.currentTimeMillis() + clockSkewMs

    /**
     * This stays false until a Date header has been read, then becomes true when the skew exceeds
     * ten minutes in either direction.
     */
    fun clockIsWrong(): Boolean = clockChecked && abs(clockSkewMs) > 600_000L

    /** Updates the clock skew from a server Date header; offsets under two seconds count as 0. */
    fun noteServerDate(header: String) {
        var moved = false
        // The lock serialises the shared date parser, which is not thread-safe, and keeps the
        // skew, checked flag and armed offset consistent as one update. A header that fails to
        // parse returns before any state changes, so clockChecked stays false.
        synchronized(this) {
            val serverMs = runCatching { httpDateFormat.parse(header)?.time }.getOrNull() ?: return
            val raw = serverMs - System.currentTimeMillis()
            // A server 1,500 ms ahead gives 0; 3,000 ms ahead gives 3000, and 3,000 ms behind
            // gives -3000.
            val skew = if (abs(raw) < 2000L) 0L else raw
            moved = clockMoved(armedSkewMs, skew)
            clockChecked = true
            clockSkewMs = skew
            // The baseline moves only when a change is detected, so later readings are compared
            // against the last armed offset rather than the previous reading.
            if (moved) armedSkewMs = skew
        }
        // The callback runs outside the lock so that it cannot block other header updates, and any
        // exception it throws is discarded.
        if (moved) runCatching { onClockMoved?.invoke() }
    }

    /** Effective adult filter: on if EITHER the hide-adult setting is set OR the active
     *  viewer is a kids viewer. */
    val hideAdult: Boolean get() = hideAdultSetting || activeViewerIsKids

    /** Viewer-scoped id for a per-viewer file (or [pid] unchanged when no viewer is active). */
    fun scoped(pid: String): String =
        if (activeViewerId.isBlank()) pid else "${pid}__$activeViewerId"

    /** Viewer-scoped id for a *specific* [viewerId], independent of the active one
     *  (or [pid] unchanged when [viewerId] is blank). */
    fun scopedFor(pid: String, viewerId: String): String =
        if (viewerId.isBlank()) pid else "${pid}__$viewerId"

    /** True when low-end mode is forced on ([lowEndMode] 1), false when forced off (2); in auto, true
     *  on a device flagged low-RAM by the OS or with at most 3 GiB of total memory, false if it
     *  can't be determined. */
    fun isLowRamBox(): Boolean = if (lowEndMode != 0) lowEndMode == 1 else runCatching {
        // Any failure, such as a missing service or reading appContext before init(), makes the
        // result false.
        val am = Graph.appContext.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        if (am.isLowRamDevice) true else {
            val mi = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // 3_221_225_472 = 3 × 1024³ bytes, exactly 3 GiB; a box reporting exactly that counts
            // as low-end.
            mi.totalMem <= 3_221_225_472L // ≤ 3 GiB total RAM = low-end box
        }
    }.getOrDefault(false)

    /** The OS's own low-RAM flag; false if it can't be read. */
    fun isLowRamDevice(): Boolean = runCatching {
        val am = Graph.appContext.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        am.isLowRamDevice
    }.getOrDefault(false)

    /** Backdrop decode width for this device's tier. */
    fun backdropWidth(): Int = backdropWidth(isLowRamDevice(), isLowRamBox())

    /** Pure tier→width decision: low-RAM devices get 780px, small boxes 1280px, the rest 1920px. */
    internal fun backdropWidth(lowRamDevice: Boolean, smallBox: Boolean): Int =
        if (lowRamDevice) 780 else if (smallBox) 1280 else 1920

    /**
     * Creates the stores and starts the background start-up work. Holds only the application
     * context; a repeat call with the same context keeps the existing stores.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        if (::appContext.isInitialized && appContext === app && ::licenceRepo.isInitialized) return
        // appContext must be set before anything else, because isLowRamBox() reads it; called
        // earlier, the failure is swallowed into false and animations would stay on.
        appContext = app
        // Animations are off on low-RAM boxes.
        animationsEnabled = !isLowRamBox()
        Net.init(app)
        initJobs?.cancel()
        val jobs = SupervisorJob(appScope.coroutineContext[Job]).also { initJobs = it }
        profiles = ProfileStore(app)
        library = Library(app)
        settings = SettingsStore(app)
        appScope.launch(jobs, block = GraphMigratePlainPin())
        recordings = RecordingStore(app)
        reminders = ReminderStore(app)
        watch = WatchProgress(app)
        searches = RecentSearches(app)
        home = HomeLayout(app)
        // ViewerStore takes the profile store, so profiles must be created first.
        viewers = ViewerStore(app, profiles)
        webRecents = WebRecents(app)
        groups = GroupPrefs(app)
        smb = SmbStore(app)
        content = ContentCache(app, appScope)
        brand = BrandStore(app)
        localDb = LocalDb(app)
        licence = LicenceStore(app)
        // The repository wraps the licence store, so it comes after it.
        licenceRepo = LicenceRepository(licence)
        appScope.launch(jobs, block = GraphFollowBrandConfig())
        // The stored settings feed the cached preferences before init returns; the collector then
        // follows every change.
        val prefs = GraphFollowSettings()
        runCatching { runBlocking { prefs.apply(settings.snapshot()) } }
        appScope.launch(jobs, block = prefs)
        appScope.launch(jobs, block = GraphFollowActiveViewer())
    }

    /** Start keeping a profile's library in sync. Deduped per profile id; [force] cancels
     *  any running sync and starts a new one. */
    fun syncLibrary(client: XtreamClient, force: Boolean = false) {
        val pid = client.profile.id
        // Set.add returns false when the id is already present, so a non-forced call runs at most
        // once per profile id. The id is marked here even if the call then returns because another
        // sync is active.
        if (!force && !synced.add(pid)) return
        // A forced call cancels whatever sync is running, for any profile, and marks this id so
        // later non-forced pings for it stay no-ops.
        if (force) { syncJob?.cancel(); synced.add(pid) }
        else if (syncJob?.isActive == true) return // a sync is already working — keep-in-sync ping is a no-op
        // Only the newest job is tracked, so a later force or refresh can cancel just this one.
        syncJob = appScope.launch(block = GraphSyncWithExtraSources(client, force))
    }

    /** Raises the app-wide loading-screen signal and runs a refresh in place of any running sync. */
    fun refreshWithLoader(client: XtreamClient) {
        // Re-entry guard: a refresh is already running — don't cancel it and re-run.
        if (_foregroundRefresh.value) return
        // Cancel before raising the flag, so the old sync and the refresh never both run under the
        // loading screen.
        syncJob?.cancel() // abort any in-flight sync; the refresh replaces it
        // Raised before the launch, so a second call arriving meanwhile hits the re-entry guard.
        _foregroundRefresh.value = true
        syncJob = appScope.launch { refreshWithLoaderStep(client) }
    }

    private suspend fun refreshWithLoaderStep(client: XtreamClient) {
        try {
            runSync(client, force = true)
        } finally {
            // Cleared in finally so the flag resets even when the sync throws.
            _foregroundRefresh.value = false
        }
        // Once the loading screen is released the other sources sync; drop(1) skips the active one
        // (already synced).
        activeSourceClients().drop(1).forEach { c ->
            runCatching { runSync(c, force = true, quiet = true) }
        }
    }

    enum class SyncPhase {
        Idle,
        Channels,
        MoviesSeries,
        Epg,
        Prewarming,
        Done
    }

    /**
     * Takes the sync lock, decides whether the cached catalog is fresh, imports channels,
     * categories and EPG when needed, and launches the follow-up background work.
     * Returns false when the channel import failed. [quiet] leaves [syncStatus] alone.
     */
    suspend fun runSync(client: XtreamClient, force: Boolean = false, quiet: Boolean = false): Boolean =
        syncMutex.withLock {
            val pid = client.profile.id
            val age = System.currentTimeMillis() - localDb.lastSync(pid)
            // With syncIntervalMs at 0, every call counts as stale unless the clock has moved
            // backwards since the last sync.
            val stale = age >= syncIntervalMs
            if (!force && !stale && localDb.hasChannels(pid)) {
                // Cache is fresh by age; poll the bundle meta and compare its versions with
                // what was last imported. M3U has no bundle; any error counts as unchanged.
                var versionChanged = false
                if (!client.isM3u) {
                    val meta = runCatching { client.bundleMeta() }.getOrNull()
                    // The download info is recorded whenever the meta poll succeeds, even when the
                    // versions match and the sync is skipped.
                    if (meta?.ok == true) Downloads.noteMeta(pid, meta.dl)
                    // A null or not-ok meta leaves versionChanged false, so a failed poll takes
                    // the skip path.
                    versionChanged = meta?.ok == true &&
                        (meta.catalogVersion != localDb.catalogVersion(pid) ||
                         meta.entitlementVersion != localDb.entitlementVersion(pid))
                }
                if (!versionChanged) {
                    if (!quiet) _syncStatus.value = SyncStatus(running = false, phase = SyncPhase.Done)
                    Diag.d("sync", "runSync skip (fresh) -> background catalog prewarm")
                    // Prewarm runs in appScope after the lock is released, so it can overlap the
                    // next runSync.
                    appScope.launch { prewarm(pid, client) }
                    return@withLock true
                }
                Diag.d("sync", "catalog changed on open (version poll) -> pulling update")
            }

            var liveStreams: List<LiveStream> = emptyList()
            // Existing channels without force are merged as a delta; otherwise replaced.
            val hadPriorData = localDb.hasChannels(pid)

            // Try the bundle sync first; on failure fall back to the per-category fetch.
            val bundleLive = runCatching { tryBundleSync(client, pid, force, quiet) }
                .onFailure { e ->
                    // Cancellation is not a bundle failure: rethrow it instead of falling back.
                    if (e is CancellationException) throw e
                    Diag.d("sync", "bundle path error → per-cat fallback: ${e.message}")
                }
                .getOrNull()
            // This records which path produced liveStreams so postSync can tell a bundle import
            // from a per-category one.
            val bundled = bundleLive != null
            val ok = if (bundleLive != null) {
                liveStreams = bundleLive
                true
            } else {
                try {
                    if (!quiet) _syncStatus.value = SyncStatus(running = true, phase = SyncPhase.Channels, label = str(R.string.sync_loading_channels))
                    liveStreams = client.liveStreamsFresh(null)
                    val liveCats = client.liveCategoriesFresh()
                    val liveEpgCats = client.categoryEpgFresh(null)
                    if (hadPriorData && !force) {
                        localDb.applyLiveDelta(pid, liveCats, liveStreams, liveEpgCats)
                    } else {
                        localDb.replaceLive(pid, liveCats, liveStreams, liveEpgCats)
                    }
                    if (!quiet) _syncStatus.value = SyncStatus(running = true, phase = SyncPhase.MoviesSeries, label = str(R.string.sync_loading_vod))
                    localDb.replaceCategories(pid, "vod", client.vodCategoriesFresh())
                    localDb.replaceCategories(pid, "series", client.seriesCategoriesFresh())
                    // The sync time is stamped only after live and both category imports succeed;
                    // if any of them throws, the next call sees the cache as stale again.
                    localDb.markSynced(pid)
                    // This increment happens while syncMutex is held.
                    librarySyncSeq++
                    localDb.pruneEpg(pid, System.currentTimeMillis() - epgRetentionMs)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    false
                }
            }
            if (!ok) {
                // Import failed: drop the profile from the synced set and report the failure.
                synced.remove(pid)
                // With quiet set, a failure is reported only through the false return value.
                if (!quiet) _syncStatus.value = SyncStatus(running = false, phase = SyncPhase.Idle, failed = true)
                return@withLock false
            }

            if (!quiet) _syncStatus.value = SyncStatus(running = true, phase = SyncPhase.Epg, label = str(R.string.sync_loading_guide))
            // EPG errors are swallowed, so a sync whose channels imported still returns true.
            runCatching { fillEpg(client, pid, liveStreams, quiet) }
            if (!quiet) _syncStatus.value = SyncStatus(running = false, phase = SyncPhase.Done)
            // Heavy post-sync work runs in the background.
            appScope.launch { postSync(client, pid, liveStreams, bundled) }
            true
        }

    /** Fresh-cache path of [runSync]: fetch missing VOD/series categories, then prewarm. */
    private suspend fun prewarm(pid: String, client: XtreamClient) {
        runCatching {
            // Categories are fetched only when none are stored; a failed fetch leaves them empty and
            // prewarm still runs.
            if (localDb.vodCategories(pid).isEmpty())
                runCatching { localDb.replaceCategories(pid, "vod", client.vodCategoriesFresh()) }
            if (localDb.seriesCategories(pid).isEmpty())
                runCatching { localDb.replaceCategories(pid, "series", client.seriesCategoriesFresh()) }
            // Prewarm with the live channels already stored in the local database.
            prewarmAll(
                client,
                pid,
                localDb.liveStreams(pid, null),
            )
            Diag.d("sync", "skip-path prewarm done")
        }
    }

    /** Background work after an import: prewarm logos and, unless the bundle brought it, the catalog. */
    private suspend fun postSync(
        client: XtreamClient,
        pid: String,
        liveStreams: List<LiveStream>,
        catalogFromBundle: Boolean,
    ) {
        // Prewarm errors are swallowed and never reach the caller.
        runCatching { prewarmAll(client, pid, liveStreams, catalogFromBundle) }
    }

    /**
     * Imports the provider's catalog bundle when its versions differ from the
     * stored ones. Returns the profile's live streams, or null when no usable
     * bundle is available (M3U source, missing meta, failed download or import).
     */
    private suspend fun tryBundleSync(
        client: XtreamClient,
        pid: String,
        force: Boolean,
        quiet: Boolean,
    ): List<LiveStream>? {
        if (client.isM3u) return null
        val meta = client.bundleMeta() ?: return null
        if (!meta.ok) return null
        Downloads.noteMeta(pid, meta.dl)
        // A profile with no stored channels always downloads, even when both versions match.
        val unchanged = localDb.hasChannels(pid) &&
            localDb.catalogVersion(pid) == meta.catalogVersion &&
            localDb.entitlementVersion(pid) == meta.entitlementVersion
        if (unchanged) {
            Diag.d("sync", "bundle current v=${meta.catalogVersion}/${meta.entitlementVersion}, skip download")
            return localDb.liveStreams(pid, null)
        }
        if (!quiet) {
            _syncStatus.value = SyncStatus(true, SyncPhase.MoviesSeries, str(R.string.sync_loading_vod))
        }
        val stream = client.bundleStream() ?: return null
        // use closes the stream even when the import throws.
        val ok = Downloads.sniffMeta(pid, stream).use { localDb.importBundle(pid, it) }
        if (!ok) return null
        // Versions are recorded only after a successful import, so a failed import is retried on
        // the next sync.
        localDb.markSynced(pid, meta.catalogVersion, meta.entitlementVersion)
        librarySyncSeq = librarySyncSeq + 1
        localDb.pruneEpg(pid, System.currentTimeMillis() - epgRetentionMs)
        return localDb.liveStreams(pid, null)
    }

    /**
     * Rescans the provider's events at most every 10 minutes unless [force] is set;
     * does nothing while a scan is still running.
     */
    fun refreshEventsIfDue(client: XtreamClient, force: Boolean = false) {
        if (eventJob?.isActive == true) return
        val now = System.currentTimeMillis()
        if (!force && now - eventsCheckedAt < EVENT_REFRESH_MS) return
        // The timestamp is set before the scan runs, so a failed scan still waits the full 10
        // minutes (600_000 ms) before retrying.
        eventsCheckedAt = now
        eventJob = appScope.launch(block = GraphRefreshEventCategories(client))
    }

    /** Event categories found empty before; empty when they cannot be read. */
    internal suspend fun emptiedEventCats(pid: String): Set<String> =
        runCatching { settings.emptiedEventCats(pid) }.getOrDefault(emptySet<String>())

    internal suspend fun saveEmptiedEventCats(pid: String, cats: Set<String>) {
        runCatching { settings.setEmptiedEventCats(pid, cats) }
    }

    /** Restarts the periodic live-list refresh; [minutes] <= 0 turns it off. */
    fun startLiveRefresh(minutes: Int) {
        // The old loop is cancelled first, so at most one refresh loop runs.
        liveRefreshJob?.cancel()
        if (minutes <= 0) return
        liveRefreshJob = appScope.launch(block = GraphLiveRefreshLoop(minutes))
    }

    /** Quietly sync every active source unless a sync is already running, refresh
     *  the events for [c], and signal a live list change if the library changed. */
    suspend fun liveCheck(c: XtreamClient) {
        // Snapshot before syncing, so any change to librarySyncSeq during the syncs or event
        // refresh below counts as a library change.
        val seq = librarySyncSeq
        if (syncJob?.isActive != true) {
            // runCatching keeps one failing source from stopping the rest.
            runCatching { runSync(c, false, true) }
            activeSourceClients().drop(1).forEach {
                runCatching { runSync(it, false, true) }
            }
        }
        refreshEventsIfDue(c, true)
        // Wait for the event refresh so any change it makes is seen before comparing.
        eventJob?.join()
        if (librarySyncSeq != seq) {
            _liveListChanges.value = _liveListChanges.value + 1
        }
    }

    fun stopLiveRefresh() {
        liveRefreshJob?.cancel()
        liveRefreshJob = null
    }

    /** Launch a background sync for [client], then for the other active sources, unless one is
     *  already running. */
    fun syncIfStale(client: XtreamClient) {
        if (syncJob?.isActive == true) return
        syncJob = appScope.launch(block = GraphSyncActiveSources(client))
    }

    /** Refresh the EPG for [client], then for every other active source. */
    suspend fun refreshEpg(client: XtreamClient) {
        refreshEpgFor(client)
        activeSourceClients().drop(1).forEach { refreshEpgFor(it) }
    }

    // Syncs live streams and categories for the client's profile, refreshes XMLTV EPG data
    // (falling back to the category EPG, or gap-filling from it), then prunes old EPG entries.
    private suspend fun refreshEpgFor(client: XtreamClient) {
        val pid = client.profile.id
        // Any exception ends the refresh silently and also skips pruning.
        runCatching {
            var bulkLive: Map<String, List<EpgItem>> = emptyMap()
            if (localDb.hasChannels(pid)) {
                val live = client.liveStreamsFresh(null)
                if (live.isNotEmpty()) {
                    bulkLive = client.categoryEpgFresh(null)
                    val cats = client.liveCategoriesFresh()
                    localDb.applyLiveDelta(pid, cats, live, bulkLive)
                    librarySyncSeq++
                }
            }
            // A failing XMLTV import counts as zero rows, so the category EPG replaces it below.
            val xmltv = runCatching { localDb.replaceEpgFromXmltvAll(pid, client.xmltvSources(epgWindowDays())) }.getOrDefault(0)
            if (xmltv == 0) {
                localDb.replaceEpg(pid, client.categoryEpgFresh(null))
            } else if (bulkLive.isNotEmpty()) {
                // Gap-filling only runs when the bulk EPG was fetched above, which requires stored
                // channels and a non-empty live list.
                runCatching {
                    val covered = localDb.liveEpgNow(pid).keys
                    val gapFill = epgGapFills(bulkLive, covered, nowMs(), epgOffsetMs)
                    if (gapFill.isNotEmpty()) localDb.mergeFreshEpg(pid, gapFill)
                }
            }
            localDb.pruneEpg(pid, System.currentTimeMillis() - epgRetentionMs)
        }
    }

    suspend fun awaitInitialLibrary(client: XtreamClient, force: Boolean = false) {
        val pid = client.profile.id
        // Without force, a profile that already has channels stored returns without syncing.
        if (!force && localDb.hasChannels(pid)) return
        // The status is set to running before the sync starts, so the wait below cannot match an
        // earlier idle status and return at once.
        _syncStatus.value = SyncStatus(true, SyncPhase.Channels, str(R.string.sync_loading_channels))
        syncLibrary(client, force)
        // Suspends until the sync is done or failed.
        syncStatus.first(GraphSyncSettled())
    }

    fun clearSyncState(pid: String) {
        synced.remove(pid)
        syncJob?.let { if (it.isActive) it.cancel() }
    }

    fun resetSyncStatus() {
        _syncStatus.value = SyncStatus()
    }

    private suspend fun fillEpg(client: XtreamClient, pid: String, streams: List<LiveStream>, quiet: Boolean = false) {
        withContext(cacheDispatcher, GraphImportEpg(streams, quiet, pid, client))
    }

    private suspend fun prewarmAll(client: XtreamClient, pid: String, streams: List<LiveStream>, catalogLoaded: Boolean = false) {
        withContext(cacheDispatcher, GraphPrewarmWithProgress(catalogLoaded, pid, streams, client))
    }

    internal suspend fun prewarmLive(client: XtreamClient, pid: String, streams: List<LiveStream>, bump: () -> Unit) {
        // Low-RAM boxes skip the icon prefetch and only advance the progress.
        if (isLowRamBox()) {
            streams.forEach { bump() }
            return
        }
        val loader: ImageLoader = Coil.imageLoader(appContext)
        // Waits for every prefetch; each child catches its own failure so one bad icon does not
        // cancel its siblings.
        coroutineScope(GraphPrewarmLogos(streams, client, bump, loader))
    }

    internal suspend fun prewarmCatalog(
        client: XtreamClient,
        pid: String,
        vodCats: List<Category>,
        seriesCats: List<Category>,
        bump: () -> Unit,
    ) {
        // Same pattern as the icon prefetch: every category saves independently and the scope
        // waits for all of them.
        coroutineScope(GraphLaunchCatalogPrewarm(vodCats, seriesCats, bump, pid, client))
    }

    suspend fun activeClient(): XtreamClient? {
        val p = profiles.activeProfile() ?: return null
        return XtreamClient(p)
    }

    fun clientFor(profile: Profile): XtreamClient = XtreamClient(profile)

    fun invalidateSources() {
        srcRev++
        srcClientsKey = ""
    }

    /** Clients for every source of the shown profiles, cached until the profile set or source revision changes. */
    suspend fun activeSourceClients(): List<XtreamClient> {
        val active = profiles.shownProfiles()
        if (active.isEmpty()) return emptyList()
        // Example key: profile "a" with 2 sources and "b" with 1 at srcRev 3 gives "a:2,b:1#3". A
        // changed source count or revision changes the key and forces a rebuild.
        val key = active.joinToString(",") { "${it.id}:${it.extraSources().size}" } + "#$srcRev"
        if (srcClientsKey == key) {
            val cached = srcClients
            // An empty cached map is never returned, so a matching key with no clients still
            // rebuilds.
            if (cached.isNotEmpty()) return cached.values.toList()
        }
        val clients = active.flatMap { it.sourceProfiles() }.map(::XtreamClient)
        srcClients = clients.associateBy { it.profile.id }
        srcClientsKey = key
        return clients
    }

    fun clientForPid(pid: String?): XtreamClient? {
        // Lookup order: the exact pid, then any cached source client, then lastClient.
        pid?.let { srcClients[it] }?.let { return it }
        return srcClients.values.firstOrNull() ?: lastClient
    }

    internal suspend fun syncExtraSources(primary: XtreamClient) {
        val active = profiles.activeProfile() ?: return
        // Extra sources sync only when the primary client belongs to the active profile.
        if (active.id != primary.profile.id) return
        // The first client in the list is skipped, and each remaining one syncs quietly; one
        // failure does not stop the rest.
        for (c in activeSourceClients().drop(1)) {
            runCatching { runSync(c, force = false, quiet = true) }
        }
    }

    suspend fun removeSource(profileId: String, srcId: String) {
        // Order matters: the sync state and stored data go first, then the client cache is
        // invalidated and the sequence bump lets observers reload.
        profiles.removeSource(profileId, srcId)
        clearSyncState(srcId)
        runCatching { localDb.clearProfile(srcId) }
        invalidateSources()
        librarySyncSeq = librarySyncSeq + 1
    }

    // Refresh the live, VOD and series categories; a failed or empty fetch keeps the stored ones.
    fun refreshCategories(client: XtreamClient) {
        val pid = client.profile.id
        appScope.launch(block = GraphRefreshCategoryLists(client, pid))
    }

    /**
     * Revalidate the active account by re-running the Xtream handshake.
     * Removes the profile on an authoritative rejection (auth != 1, or HTTP
     * 401/403); returns Unknown and keeps the profile when the check can't be
     * completed.
     */
    suspend fun checkActiveAccount(): AccountCheck {
        val p = profiles.activeProfile() ?: return AccountCheck.Unknown
        // Stays "UNKNOWN" unless a rejection path below sets a specific cause.
        var deadCode = "UNKNOWN"
        val dead = try {
            val result = XtreamClient(p).handshake()
            // A reply without user_info counts as inconclusive, and the cached accountInfo keeps
            // its previous value.
            val ui = result.userInfo ?: return AccountCheck.Unknown
            accountInfo = ui
            // null/blank/unparseable -> leave the previous value untouched.
            ui.maxConnections?.toIntOrNull()?.let {
                // The server value is clamped, e.g. "0" becomes 1 and "20" becomes 8.
                maxConnections = it.coerceIn(1, 8)
            }
            if (ui.auth != 1) {
                deadCode = ErrorCause.ofXtreamStatus(ui.status)
                true
            } else {
                false
            }
        } catch (e: ApiHttpException) {
            if (e.code() != 401 && e.code() != 403) return AccountCheck.Unknown // server hiccup — don't lock out
            deadCode = ErrorCause.ofHttp(e.code())
            true
        } catch (e: Throwable) {
            return AccountCheck.Unknown // offline / unreachable — keep the member in
        }
        if (!dead) return AccountCheck.Valid
        // Dead: remove the profile, then clear its local data best-effort so a
        // failure there can't change the verdict.
        val id = p.id
        removeProfile(id)
        runCatching { localDb.clearProfile(id) }
        return AccountCheck.Dead(deadCode)
    }

    /**
     * Redeems a short activation code against the manager. On success returns
     * the connection profile and, when [applyBrand] is set, saves its branding.
     * Failures surface as [HonestFailure] carrying an error cause.
     */
    suspend fun redeem(host: String, code: String, deviceLabel: String?, applyBrand: Boolean = true): ConnectionProfile {
        // Blank host = use the build's default host.
        val base = host.ifBlank { defaultHost }
        // Map HTTP, network and parse errors to a user-facing cause.
        val res = try {
            // The code is normalized first, so " ab12 " is sent as "AB12".
            Net.api(base).activate(code.trim().uppercase(), deviceLabel)
        } catch (e: ApiHttpException) {
            throw HonestFailure(ErrorCause.ofHttp(e.code()), apiErrorMessage(e))
        } catch (e: IOException) {
            // The network cause also records whether the device was offline.
            throw HonestFailure(ErrorCause.ofNetwork(e, Connectivity.isOffline(appContext)))
        } catch (e: SerializationException) {
            throw HonestFailure("BAD_REPLY")
        }
        when {
            // ok with a null profile is still a failure and surfaces res.error.
            res.ok && res.profile != null -> {
                if (applyBrand) res.profile.brand?.let { saveBrand(it) }
                return res.profile
            }
            else -> throw HonestFailure("UNKNOWN", res.error)
        }
    }

    /**
     * Save an inbound profile's branding when [applyBrand] is set and hand the
     * profile back to the caller. The profile itself is not persisted here.
     */
    suspend fun acceptPushed(cp: ConnectionProfile, applyBrand: Boolean = true): ConnectionProfile {
        if (applyBrand) cp.brand?.let { saveBrand(it) }
        return cp
    }

    /**
     * Signals that the linked-device set changed.
     */
    internal fun deviceChanged() { _deviceChanges.value = _deviceChanges.value + 1 }

    /**
     * Adds a pushed profile silently (no UI confirmation), applying its brand
     * only when no profile was active yet.
     */
    suspend fun addPushedQuietly(cp: ConnectionProfile) {
        // Read before the profile is added, so the new profile can't count as the active one.
        val hadActive = profiles.activeProfile() != null
        // Apply the pushed brand only when this is the first profile.
        acceptPushed(cp, applyBrand = !hadActive)
        val p = Profile.from(cp)
        // Newly added: remember the current brand for it; already known: keep the pushed brand.
        if (profiles.add(p)) rememberBrandFor(p.id)
        else keepBrandFor(p.id, cp.brand)
        invalidateSources()
        // Nudge library observers so they pick the new line up immediately.
        librarySyncSeq += 1
        // Background follow-up: one sync of the new profile.
        appScope.launch(block = GraphSyncPushedProfile(p))
    }

    /**
     * Removes every profile and every extra source that logs in as [username]
     * (or, for M3U, matches [hash]). Returns how many were removed.
     */
    suspend fun removeByUsername(username: String, hash: String? = null): Int {
        // A blank username removes nothing, even when a hash is passed.
        if (username.isBlank()) return 0
        fun wanted(kind: String, u: String, pw: String, m3uUrl: String): Boolean {
            val ul = username.lowercase()
            // First query value whose key matches case-insensitively, decoded and lowercased, or
            // "" if absent; "?Username=Bob%20A" gives "bob a" for "username".
            fun qp(n: String) = m3uUrl.substringAfter('?', "").split('&').mapNotNull { p ->
                if (p.substringBefore('=', "").lowercase() == n) java.net.URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") else null
            }.firstOrNull().orEmpty().lowercase()
            val h = hash?.lowercase()
            return if (h.isNullOrBlank()) {
                if (kind == "m3u") qp("username") == ul else u.lowercase() == ul
            } else {
                // With a hash given, only M3U compares it (against public_key); other kinds still
                // match on username.
                if (kind == "m3u") qp("public_key") == h else u.lowercase() == ul
            }
        }
        var n = 0
        profiles.current()
            .filter { wanted(it.kind, it.username, it.password, it.m3uUrl) }
            .forEach { p ->
                removeProfile(p.id)
                clearSyncState(p.id)
                // Failures here are ignored so the remaining profiles are still removed and
                // counted.
                runCatching { localDb.clearProfile(p.id) }
                n++
            }
        // Re-reads the list after the removals above, so sources belonging to profiles already
        // removed are not visited again.
        profiles.current().forEach { p ->
            p.extraSources()
                .filter { wanted(it.kind, it.username, it.password, it.m3uUrl) }
                .forEach { src ->
                    removeSource(p.id, src.id)
                    n++
                }
        }
        if (n > 0) deviceChanged()
        return n
    }

    /**
     * Refreshes the active client's branding, then resets the sync marks of every
     * active source and re-syncs it silently. Failures are ignored.
     */
    suspend fun reloadQuietly() {
        activeClient()?.let { runCatching { refreshBrand(it) } }
        for (c in activeSourceClients()) {
            // Resets the marks before the forced sync.
            runCatching { localDb.markSynced(c.profile.id, -1L, -1L) }
            runCatching { runSync(c, force = true, quiet = true) }
        }
        librarySyncSeq = librarySyncSeq + 1
        deviceChanged()
    }

    /** Username/password for a profile in any transport (M3U reads them from the URL). */
    fun loginOf(kind: String, username: String, password: String, m3uUrl: String): Pair<String, String>? =
        if (kind == "m3u") {
            // Keys are lowercased; with duplicate keys toMap keeps the last value, unlike the
            // first-match lookup in removeByUsername.
            val q = m3uUrl.substringAfter('?', "").split('&').mapNotNull { p ->
                val k = p.substringBefore('=', "").lowercase(); if (k.isEmpty()) null
                else k to java.net.URLDecoder.decode(p.substringAfter('=', ""), "UTF-8")
            }.toMap()
            val u = q["username"].orEmpty(); val pw = q["password"].orEmpty()
            if (u.isNotBlank() && pw.isNotBlank()) u to pw else null
        } else if (username.isNotBlank() && password.isNotBlank()) username to password else null

    /**
     * A raw [ApiHttpException] message is just the code; this extracts the
     * `{"error": ...}` message from the error body so the UI can show it.
     */
    private fun apiErrorMessage(e: ApiHttpException): String? = runCatching {
        // A blank body, a non-object body, bad JSON or a missing or blank "error" all give null,
        // because runCatching turns any throw into null.
        val body = e.errorBody?.takeIf { it.isNotBlank() } ?: return null
        (NetJson.parseToJsonElement(body) as JsonObject)["error"]?.asStringOrNull()?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Pull the operator's white-label brand. Best-effort — on failure the
     *  current brand is kept. Saved under the client's profile too. */
    suspend fun refreshBrand(client: XtreamClient) {
        // Any failure, whether network, HTTP or decoding, gives null, so no save happens and the
        // current brand stays.
        runCatching {
            val api = Net.api(client.profile.host)
            api.branding(client.profile.username, client.profile.password)
        }.getOrNull()?.brand?.let { saveBrand(it, client.profile.id) }
    }

    /**
     * Blank fields count as absent, and a missing app name falls back to the default BrandConfig
     * name.
     */
    private fun brandConfigOf(dto: BrandDto) = BrandConfig(
        appName = dto.app_name?.takeIf { it.isNotBlank() } ?: BrandConfig().appName,
        logoUrl = dto.logo_url?.takeIf { it.isNotBlank() },
        accentColor = dto.accent_color?.takeIf { it.isNotBlank() },
    )

    /** Save as the session's live fallback and, when known, as that user's
     *  profile-scoped branding. */
    private suspend fun saveBrand(b: BrandDto, profileId: String? = null) {
        val cfg = brandConfigOf(b)
        brand.save(cfg)
        profileId?.let { brand.saveFor(it, cfg) }
    }

    /** Snapshot the currently active brand under [profileId]. */
    suspend fun rememberBrandFor(profileId: String): Preferences = brand.saveFor(profileId, brand.snapshot())

    suspend fun activateProfile(id: String) {
        profiles.setActive(id)
        // Re-apply the now-active profile's brand, then re-derive the library flows.
        brand.applyFor(id)
        invalidateSources()
        librarySyncSeq = librarySyncSeq + 1
    }

    /** Show or hide a playlist profile. If the visibility change shifts the
     *  main playlist, the brand follows. Returns false when the store
     *  refuses the change. */
    suspend fun setProfileShown(id: String, shown: Boolean): Boolean {
        // The main profile is read before setShown, since hiding a profile can change which one is
        // active.
        val beforeMain = profiles.activeProfile()?.id
        if (!profiles.setShown(id, shown)) return false
        val afterMain = profiles.activeProfile()?.id
        if (afterMain != beforeMain) brand.applyFor(afterMain)

        invalidateSources()
        librarySyncSeq = librarySyncSeq + 1
        deviceChanged()
        // These syncs run in the background, so this method returns before they finish.
        if (shown) {
            // Revealing a playlist with an empty channel cache pulls its
            // channels right away.
            profiles.current().firstOrNull { it.id == id }?.sourceProfiles()?.forEach { sp ->
                if (!localDb.hasChannels(sp.id)) appScope.launch(block = GraphSyncShownProfile(sp))
            }
        }
        return true
    }

    /**
     * False when no profile has this id; true when any of its source profiles has no stored
     * channels.
     */
    suspend fun needsDownload(id: String): Boolean =
        profiles.current().firstOrNull { it.id == id }
            ?.sourceProfiles()?.any { !localDb.hasChannels(it.id) } ?: false

    suspend fun keepBrandFor(profileId: String, dto: BrandDto?) {
        // A null dto keeps whatever brand is already saved.
        dto ?: return
        brand.saveFor(profileId, brandConfigOf(dto))
    }

    suspend fun removeProfile(id: String) {
        val removed = profiles.current().firstOrNull { it.id == id }
        // Read before remove, since the removed profile can no longer be matched as active
        // afterwards.
        val wasActive = profiles.activeProfile()?.id == id
        profiles.remove(id)
        brand.dropFor(id)
        removed?.extraSources()?.forEach { s ->
            clearSyncState(s.id)
            // Best effort: a failing cleanup must not stop the removal.
            runCatching { localDb.clearProfile(s.id) }
        }
        invalidateSources()
        librarySyncSeq++
        if (wasActive) brand.applyFor(profiles.activeProfile()?.id)
    }

    @StabilityInferred(parameters = 1)
    sealed class AccountCheck {
        @StabilityInferred(parameters = 1)
        object Valid : AccountCheck()

        @StabilityInferred(parameters = 1)
        data class Dead(val code: String) : AccountCheck()

        @StabilityInferred(parameters = 1)
        object Unknown : AccountCheck()
    }

    @StabilityInferred(parameters = 1)
    data class PrewarmStatus(val running: Boolean, val done: Int, val total: Int) {
        /**
         * Zero or negative total gives 0 instead of dividing by zero; 3 of 8 gives 37, integer
         * division rounding down.
         */
        val pct: Int get() = if (total <= 0) 0 else (done * 100 / total).coerceIn(0, 100)
    }

    @StabilityInferred(parameters = 1)
    data class SyncStatus(
        val running: Boolean = false,
        val phase: SyncPhase = SyncPhase.Idle,
        val label: String = "",
        val failed: Boolean = false
    )
}
