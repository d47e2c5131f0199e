package com.ixtato.player.data

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Service-locator singleton. */
object Graph {
    lateinit var settings: SettingsStore
        private set
    lateinit var localDb: LocalDb
        private set

    private val _syncStatus = MutableStateFlow(SyncStatus())

    /** Age (ms) past which guide rows are pruned after a bundle import. */
    @Volatile
    private var epgRetentionMs: Long = 365L * 24L * 3600_000L

    @Volatile
    var librarySyncSeq: Int = 0

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var eventJob: Job? = null
    private var eventsCheckedAt = 0L
    val liveListChanges: StateFlow<Int> = MutableStateFlow(0)
    private var liveRefreshJob: Job? = null

    enum class SyncPhase { Idle, Channels, MoviesSeries, Epg, Prewarming, Done }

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
            _syncStatus.value = SyncStatus(true, SyncPhase.MoviesSeries, str(815))
        }
        val stream = client.bundleStream() ?: return null
        // use closes the stream even when the import throws.
        val ok = Downloads.sniffMeta(pid, stream).use { localDb.importBundle(pid, it) }
        if (!ok) return null
        // Versions are recorded only after a successful import, so a failed import is retried on
        // the next sync.
        localDb.markSynced(pid, meta.catalogVersion, meta.entitlementVersion)
        librarySyncSeq = librarySyncSeq + 1
        // The cutoff is now minus 365 days, which is 31,536,000,000 ms.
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
        if (!force && now - eventsCheckedAt < 600_000L) return
        // The timestamp is set before the scan runs, so a failed scan still waits the full 10
        // minutes (600_000 ms) before retrying.
        eventsCheckedAt = now
        eventJob = appScope.launch {
            val pid = client.profileId
            val skip = emptiedEventCats(pid)
            // A failed scan returns without saving, so the stored skip set is left unchanged.
            val emptied = runCatching { localDb.eventsScan(pid, client, skip) }.getOrNull() ?: return@launch
            // Stores the union, so categories found empty earlier stay skipped on later scans.
            saveEmptiedEventCats(pid, skip + emptied)
        }
    }

    /** Event categories found empty before; empty when they cannot be read. */
    private suspend fun emptiedEventCats(pid: String): Set<String> =
        runCatching { settings.emptiedEventCats(pid) }.getOrDefault(emptySet<String>())

    private suspend fun saveEmptiedEventCats(pid: String, cats: Set<String>) {
        runCatching { settings.setEmptiedEventCats(pid, cats) }
    }

    /** Restarts the periodic live-list refresh; [minutes] <= 0 turns it off. */
    fun startLiveRefresh(minutes: Int) {
        // The old loop is cancelled first, so at most one refresh loop runs.
        liveRefreshJob?.cancel()
        if (minutes <= 0) return
        liveRefreshJob = appScope.launch {
            startLiveRefreshLoop(minutes)
        }
    }
}
