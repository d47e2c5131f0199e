package com.ixtato.player.data

import com.ixtato.player.R
import com.ixtato.player.core.Diag
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Graph {

    lateinit var localDb: LocalDb
        private set

    private val _syncStatus = MutableStateFlow(SyncStatus())

    @Volatile private var epgRetentionMs: Long = 0L
    @Volatile var librarySyncSeq: Int = 0
    @Volatile private var syncIntervalMs: Long = 0L

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val syncMutex = Mutex()
    private val synced = ConcurrentHashMap.newKeySet<String>()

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
     * Returns false when the channel import failed.
     */
    suspend fun runSync(client: XtreamClient, force: Boolean, quiet: Boolean): Boolean =
        syncMutex.withLock {
            val pid = client.profile.id
            val age = System.currentTimeMillis() - localDb.lastSync(pid)
            // With syncIntervalMs at its default of 0, every call counts as stale unless the clock
            // has moved backwards since the last sync.
            val stale = age >= syncIntervalMs
            if (!force && !stale && localDb.hasChannels(pid)) {
                // Cache is fresh by age; poll the bundle meta and compare its versions with
                // what was last imported. M3U has no bundle; any error counts as unchanged.
                var versionChanged = false
                if (!client.isM3u()) {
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
                    if (!quiet) _syncStatus.value = SyncStatus(inProgress = false, phase = SyncPhase.Done)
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
                    if (!quiet) _syncStatus.value = SyncStatus(inProgress = true, phase = SyncPhase.Channels, detail = str(R.string.sync_detail_channels))
                    liveStreams = client.liveStreamsFresh(null)
                    val liveCats = client.liveCategoriesFresh()
                    val liveEpgCats = client.categoryEpgFresh(null)
                    if (hadPriorData && !force) {
                        localDb.applyLiveDelta(pid, liveCats, liveStreams, liveEpgCats)
                    } else {
                        localDb.replaceLive(pid, liveCats, liveStreams, liveEpgCats)
                    }
                    if (!quiet) _syncStatus.value = SyncStatus(inProgress = true, phase = SyncPhase.MoviesSeries, detail = str(R.string.sync_detail_movies))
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
                if (!quiet) _syncStatus.value = SyncStatus(inProgress = false, phase = SyncPhase.Idle, failed = true)
                return@withLock false
            }

            if (!quiet) _syncStatus.value = SyncStatus(inProgress = true, phase = SyncPhase.Epg, detail = str(R.string.sync_detail_epg))
            // EPG errors are swallowed, so a sync whose channels imported still returns true.
            runCatching { fillEpg(client, pid, liveStreams, quiet) }
            if (!quiet) _syncStatus.value = SyncStatus(inProgress = false, phase = SyncPhase.Done)
            // Heavy post-sync work runs in the background.
            appScope.launch { postSync(client, pid, liveStreams, bundled) }
            true
        }

}
