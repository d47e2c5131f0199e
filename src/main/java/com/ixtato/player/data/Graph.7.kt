package com.ixtato.player.data

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Graph {
    lateinit var profiles: ProfileStore
        private set

    lateinit var localDb: LocalDb
        private set

    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    private var syncJob: Job? = null

    @Volatile private var librarySyncSeq = 0

    private lateinit var appScope: CoroutineScope

    private lateinit var cacheDispatcher: CoroutineDispatcher

    private val synced = HashSet<String>()

    @Volatile private var srcClients: Map<String, XtreamClient> = emptyMap()

    @Volatile private var srcClientsKey: String = ""

    @Volatile private var srcRev = 0

    @Volatile
    var lastClient: XtreamClient? = null

    suspend fun awaitInitialLibrary(client: XtreamClient, force: Boolean = false) {
        val pid = client.profile.id
        // Without force, a profile that already has channels stored returns without syncing.
        if (!force && localDb.hasChannels(pid)) return
        // The status is set to running before the sync starts, so the wait below cannot match an
        // earlier idle status and return at once.
        _syncStatus.value = SyncStatus(true, SyncPhase.Channels, str(813))
        syncLibrary(client, force)
        // Suspends until the status reports not running.
        syncStatus.first { !it.running }
    }

    fun clearSyncState(pid: String) {
        synced.remove(pid)
        syncJob?.let { if (it.isActive) it.cancel() }
    }

    fun resetSyncStatus() {
        _syncStatus.value = SyncStatus()
    }

    enum class SyncPhase { Idle, Channels, MoviesSeries, Epg, Prewarming, Done }

    private suspend fun fillEpg(client: XtreamClient, pid: String, streams: List<LiveStream>, quiet: Boolean = false) {
        withContext(cacheDispatcher) {
            if (!quiet) _syncStatus.value = SyncStatus(true, SyncPhase.Epg, null)
            for (s in streams) {
                // A failed EPG fetch for one stream is skipped and the loop continues.
                runCatching { localDb.saveEpg(pid, s.streamId, client.shortEpg(s.streamId)) }
            }
        }
    }

    private suspend fun prewarmAll(client: XtreamClient, pid: String, streams: List<LiveStream>, catalogLoaded: Boolean = false) {
        withContext(cacheDispatcher) {
            val bump: () -> Unit = {}
            prewarmLive(client, pid, streams, bump)
            if (catalogLoaded) {
                prewarmCatalog(client, pid, localDb.vodCategories(pid), localDb.seriesCategories(pid), bump)
            }
        }
    }

    private suspend fun prewarmLive(client: XtreamClient, pid: String, streams: List<LiveStream>, bump: () -> Unit) {
        // Low-RAM boxes skip the icon prefetch and only advance the progress.
        if (isLowRamBox()) {
            streams.forEach { bump() }
            return
        }
        val loader: ImageLoader = Coil.imageLoader(appContext)
        // Waits for every prefetch; each child catches its own failure so one bad icon does not
        // cancel its siblings.
        coroutineScope {
            for (s in streams) {
                launch {
                    val url = client.iconUrl(s)
                    if (url != null) {
                        runCatching { loader.execute(ImageRequest.Builder(appContext).data(url).build()) }
                    }
                    bump()
                }
            }
        }
    }

    private suspend fun prewarmCatalog(
        client: XtreamClient,
        pid: String,
        vodCats: List<Category>,
        seriesCats: List<Category>,
        bump: () -> Unit,
    ) {
        // Same pattern as the icon prefetch: every category saves independently and the scope
        // waits for all of them.
        coroutineScope {
            for (cat in vodCats) {
                launch {
                    runCatching { localDb.saveVod(pid, cat.id, client.vodStreams(cat.id)) }
                    bump()
                }
            }
            for (cat in seriesCats) {
                launch {
                    runCatching { localDb.saveSeries(pid, cat.id, client.series(cat.id)) }
                    bump()
                }
            }
        }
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
        val key = active.joinToString(",") { "${it.id}:${it.sources.size}" } + "#$srcRev"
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

    private suspend fun syncExtraSources(primary: XtreamClient) {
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
        setLibrarySyncSeq(librarySyncSeq + 1)
    }

    // Refresh the category catalog; drop + recache if the set changed.
    fun refreshCategories(client: XtreamClient) {
        val pid = client.profile.id
        appScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    val fresh = client.liveCategories()
                    // An empty response leaves the cached categories and streams untouched.
                    if (fresh.isEmpty()) return@withContext
                    val changed = CategoryCache.update(pid, fresh)
                    if (changed) {
                        localDb.clearLiveStreams(pid)
                        CategoryCache.markAllDirty(pid)
                        GroupDiag.log(Severity.ALERT, "categories", "изменился каталог ($pid) — инвалидировал кэш/индекс")
                    }
                }
            }
        }
    }
}
