package com.ixtato.player.data

import com.ixtato.player.core.net.Net
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Tiny hand-rolled dependency container.
 */
object Graph {
    /**
     * These are lateinit, so touching any of them before init() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var profiles: ProfileStore
    private lateinit var library: Library
    private lateinit var settings: SettingsStore
    private lateinit var recordings: RecordingStore
    private lateinit var reminders: ReminderStore
    private lateinit var watch: WatchProgress
    private lateinit var searches: RecentSearches
    private lateinit var home: HomeLayout
    private lateinit var viewers: ViewerStore

    // Store for recently opened web pages.
    private lateinit var webRecents: WebRecents

    // Channel-group preferences (show/hide + order).
    private lateinit var groups: GroupPrefs
    private lateinit var smb: SmbStore
    private lateinit var content: ContentCache
    private lateinit var brand: BrandStore
    // Device-local database.
    private lateinit var localDb: LocalDb
    // Licence token store and the repository built on top of it.
    private lateinit var licence: LicenceStore
    private lateinit var licenceRepo: com.ixtato.player.licence.LicenceRepository
    // App-wide "refresh with the loading screen" signal; set by refreshWithLoader().
    internal val _foregroundRefresh = MutableStateFlow(false)

    // The running library sync or refresh, so a new one can cancel or skip it.
    private var syncJob: Job? = null

    // Callback for a jump of the device clock.
    @Volatile var onClockMoved: (() -> Unit)? = null

    /** True when the wall clock moved more than 30s between [armed] and [now], in either
     *  direction. Pure decision so it can be tested directly. */
    internal fun clockMoved(armed: Long, now: Long): Boolean = kotlin.math.abs(now - armed) > 30_000L

    // Account connection limit.
    @Volatile var maxConnections: Int = 0

    // The account block reported by the server.
    @Volatile var accountInfo: com.ixtato.player.core.net.UserInfo? = null

    // Cached preferences for synchronous reads.
    @Volatile var tuneTimeoutMs: Long = 0L
    @Volatile var userAgent: String = ""
    @Volatile var ownDns: Boolean = false
    @Volatile var forceSwVideo: Boolean = false
    @Volatile var forceSwAudio: Boolean = false
    @Volatile var audioPassthrough: Boolean = false
    @Volatile var bufferSeconds: Int = 0
    @Volatile var epgRetentionMs: Long = 0L

    /** EPG retention in whole days, at least one. */
    internal fun epgWindowDays(): Int = (epgRetentionMs / 86_400_000L).toInt().coerceAtLeast(1)

    @Volatile var animationsEnabled: Boolean = true
    @Volatile var rememberTracks: Boolean = false
    @Volatile var clock24h: Boolean = false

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

    // EPG auto-refresh interval, cached for synchronous reads.
    @Volatile var syncIntervalMs: Long = 0L

    // Multi-viewer scoping. When activeViewerId is blank the un-scoped file keys are used.
    // activeViewerIsKids is cached so kids-gating can be read synchronously.
    @Volatile var activeViewerId: String = ""
    @Volatile var activeViewerIsKids: Boolean = false

    // This device's "hide adult content" preference, kept separate from activeViewerIsKids.
    // [hideAdult] below is the effective OR.
    @Volatile var hideAdultSetting: Boolean = false

    // Process-wide scope for background work.
    val appScope = CoroutineScope(Dispatchers.Default)
    // Holds off background bulk work while set.
    @Volatile var deferCaching = false
    /** Suspend until deferCaching clears, polling every 300ms. */
    internal suspend fun awaitNotBusy() { while (deferCaching) kotlinx.coroutines.delay(300) }
    /**
     * Profile ids syncLibrary has already started, used to drop repeat keep-in-sync calls.
     */
    private val synced = mutableSetOf<String>()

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

    /** True on a device flagged low-RAM by the OS or with at most 3 GiB of total memory;
     *  false if it can't be determined. */
    fun isLowRamBox(): Boolean = runCatching {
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

    /** Creates the stores and starts the background start-up work. */
    fun init(context: android.content.Context) {
        // appContext must be set before anything else, because isLowRamBox() reads it; called
        // earlier, the failure is swallowed into false and animations would stay on.
        appContext = context.applicationContext
        // Animations are off on low-RAM boxes.
        animationsEnabled = !isLowRamBox()
        Net.init(context.applicationContext)
        profiles = ProfileStore(context.applicationContext)
        library = Library(context.applicationContext)
        settings = SettingsStore(context.applicationContext)
        appScope.launch { }
        recordings = RecordingStore(context.applicationContext)
        reminders = ReminderStore(context.applicationContext)
        watch = WatchProgress(context.applicationContext)
        searches = RecentSearches(context.applicationContext)
        home = HomeLayout(context.applicationContext)
        // ViewerStore takes the profile store, so profiles must be created first.
        viewers = ViewerStore(context.applicationContext, profiles)
        webRecents = WebRecents(context.applicationContext)
        groups = GroupPrefs(context.applicationContext)
        smb = SmbStore(context.applicationContext)
        content = ContentCache(context.applicationContext, appScope)
        brand = BrandStore(context.applicationContext)
        localDb = LocalDb(context.applicationContext)
        licence = LicenceStore(context.applicationContext)
        // The repository wraps the licence store, so it comes after it.
        licenceRepo = com.ixtato.player.licence.LicenceRepository(licence)
        appScope.launch { }
        appScope.launch { }
        appScope.launch { }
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
        syncJob = appScope.launch { syncLibraryStep(client, force) }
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
}
