package com.ixtato.player.data

import android.content.Context
import com.ixtato.player.BuildConfig
import com.ixtato.player.core.Diag
import com.ixtato.player.core.LocaleHelper
import com.ixtato.player.core.net.UserInfo
import com.ixtato.player.licence.LicenceRepository
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

object Graph {
    lateinit var profiles: ProfileStore; private set
    lateinit var library: Library; private set
    lateinit var settings: SettingsStore; private set
    lateinit var recordings: RecordingStore; private set
    lateinit var reminders: ReminderStore; private set
    lateinit var watch: WatchProgress; private set
    lateinit var searches: RecentSearches; private set
    lateinit var home: HomeLayout; private set
    lateinit var viewers: ViewerStore; private set
    lateinit var webRecents: WebRecents; private set
    lateinit var groups: GroupPrefs; private set
    lateinit var smb: SmbStore; private set
    lateinit var content: ContentCache; private set
    lateinit var brand: BrandStore; private set
    lateinit var localDb: LocalDb; private set
    lateinit var licence: LicenceStore; private set
    lateinit var licenceRepo: LicenceRepository; private set
    internal lateinit var appContext: Context
    private fun str(resId: Int): String = LocaleHelper.localised(appContext).getString(resId)

    @Volatile var brandSnapshot: BrandConfig = BrandConfig()
        private set

    private val _prewarmStatus = MutableStateFlow(PrewarmStatus(false, 0, 0))
    val prewarmStatus: StateFlow<PrewarmStatus> = _prewarmStatus.asStateFlow()

    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    private val _foregroundRefresh = MutableStateFlow(false)
    val foregroundRefresh: StateFlow<Boolean> = _foregroundRefresh.asStateFlow()

    private var syncJob: Job? = null
    /**
     * 10 minutes.
     */
    private const val EVENT_REFRESH_MS = 600_000L
    private const val EVENT_GUIDE_FETCHES = 6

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

    @Volatile private var maxConnections: Int = 1
    @Volatile private var accountInfo: UserInfo? = null
    @Volatile private var tuneTimeoutMs: Long = 15_000L
    @Volatile private var userAgent: String = ""
    @Volatile private var ownDns: Boolean = true
    @Volatile private var forceSwVideo: Boolean = false
    @Volatile private var forceSwAudio: Boolean = false
    @Volatile private var audioPassthrough: Boolean = false
    @Volatile private var bufferSeconds: Int = 15
    /**
     * 48 hours.
     */
    @Volatile private var epgRetentionMs: Long = 172_800_000L
    @Volatile private var animationsEnabled: Boolean = true
    @Volatile private var rememberTracks: Boolean = true
    @Volatile private var clock24h: Boolean = true
    @Volatile private var librarySyncSeq: Int = 0
    private val _librarySeq = MutableStateFlow(0)
    /**
     * 3 hours.
     */
    @Volatile private var syncIntervalMs: Long = 3 * 60 * 60 * 1000L
    @Volatile private var activeViewerId: String = ""
    @Volatile private var activeViewerIsKids: Boolean = false
    @Volatile private var hideAdultSetting: Boolean = false
    /**
     * Because of SupervisorJob, one failing child does not cancel its siblings.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Caching work runs on at most four parallel IO workers.
    private val cacheDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    @Volatile private var deferCaching = false
    private val syncMutex = Mutex()
    /**
     * Insertion order is kept. Iterating the set still needs a manual lock on it.
     */
    private val synced: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    private var eventJob: Job? = null
    private var eventsCheckedAt: Long = 0L

    private val _liveListChanges = MutableStateFlow(0)
    val liveListChanges: StateFlow<Int> = _liveListChanges.asStateFlow()
    private var liveRefreshJob: Job? = null

    @Volatile private var srcClients: Map<String, XtreamClient> = emptyMap()
    @Volatile private var srcClientsKey: String = ""
    @Volatile private var srcRev: Int = 0
    @Volatile private var lastClient: XtreamClient? = null

    private val _deviceChanges = MutableStateFlow(0)
    val deviceChanges: StateFlow<Int> = _deviceChanges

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
}
