/*
 * Pushes each new AppSettings value into the static caches of Versions, InfoLanguages and Graph,
 * so synchronous code reads current preferences without collecting the flow. The last applied
 * value is kept so repeated equal emissions are skipped. Its live refresh interval is compared
 * with the new one to decide whether Graph.startLiveRefresh runs.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class GraphFollowSettings : suspend (CoroutineScope) -> Unit {
    /** The settings last applied; an equal value from the flow changes nothing. */
    @Volatile private var last: AppSettings? = null

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends the calling coroutine until the flow completes or throws.
        runCatching {
            // Any exception from the settings flow ends collection quietly, after which the caches
            // stop updating.
            Graph.settings.settings.collect { value -> if (value != last) apply(value) }
        }
    }

    /** Copies [value] into the caches read synchronously (Graph.init applies the stored settings once
     *  before it returns, then the flow feeds every change). */
    fun apply(value: AppSettings) {
        // Read before last is overwritten, because the restart check at the end needs the previous
        // interval; it is null before any settings were applied.
        val liveMin = last?.liveRefreshMin
        last = value
        // Keep the sync prefs caches in step with the settings flow
        Versions.versionPref = value.versionLang
        Versions.audioPref = value.preferredAudioLang
        // Rebuild the cached InfoLanguages from the user's chosen codes
        InfoLanguages.current = value.infoLang
        // Graph's cached preferences for synchronous reads
        Graph.tuneTimeoutMs = value.tuneTimeoutSeconds * 1_000L
        Graph.bufferSeconds = value.bufferSeconds
        Graph.userAgent = value.userAgent
        Graph.liveExt = value.streamFormat
        // Minutes to milliseconds, e.g. an offset of -90 gives -5,400,000 ms.
        Graph.epgOffsetMs = value.epgOffsetMin * 60_000L
        // Days to milliseconds, e.g. 7 days gives 604,800,000 ms; the Long factor makes the
        // product a Long.
        Graph.epgRetentionMs = value.epgRetentionDays * 86_400_000L
        // Hours to milliseconds, e.g. 12 hours gives 43,200,000 ms.
        Graph.syncIntervalMs = value.syncIntervalHours * 3_600_000L
        Graph.clock24h = value.clock24h
        Graph.ownDns = value.ownDns
        Graph.hideAdultSetting = value.hideAdult
        Graph.rememberTracks = value.rememberTracks
        Graph.subtitleScale = value.subtitleScale
        Graph.forceSwVideo = value.forceSwVideo
        Graph.forceSwAudio = value.forceSwAudio
        Graph.audioPassthrough = value.audioPassthrough
        Graph.lowEndMode = value.lowEndMode
        // Depends only on whether the box is low on RAM, not on value.
        Graph.animationsEnabled = !Graph.isLowRamBox()
        // The live-list refresh loop restarts only when its interval changes.
        if (value.liveRefreshMin != liveMin) Graph.startLiveRefresh(value.liveRefreshMin)
    }
}
