package com.ixtato.player.playback

import com.ixtato.player.core.net.StreamSource

/**
 * Picks which stored *mirror* to play, in priority:
 *
 *  1. **Health** — an ONLINE source plays before an unknown one, which plays before an OFFLINE one.
 *  2. **Device cap** — a stream taller than the device can handle ranks after those it can.
 *  3. **Primary** — a pinned primary leads its class.
 *  4. **Quality** — higher resolution first; on AUTO with a measured bandwidth, streams within the
 *     bitrate budget come before those over it.
 *  5. **FPS** — the user's frame-rate preference.
 *  6. **Reliability** — higher reliability first.
 *
 * Sources above a set quality cap are dropped unless none fit it. Ties break on [StreamSource.srcId].
 * Pure (no Android/libVLC) so it is JVM-unit-testable.
 */
object StreamSelector {
    /** Estimated video bitrate (kbps) of a stream — the real `bitrate` when the manifest has it,
     *  else an estimate from height and fps. */
    fun estKbps(s: StreamSource): Int {
        if (s.bitrateKbps > 0) return s.bitrateKbps
        // An unknown height is estimated as 720, so with fps under 45 it comes out at 3000 kbps.
        val h = if (s.height > 0) s.height else 720
        val hi = s.fps >= 45.0
        return when {
            h >= 2000 -> if (hi) 16000 else 12000
            h >= 1080 -> if (hi) 8000 else 5000
            h >= 720 -> if (hi) 4500 else 3000
            h >= 480 -> 1500
            else -> 800
        }
    }

    /** Height, treating an unknown (0) height as 720. */
    private fun effHeight(s: StreamSource): Int = if (s.height > 0) s.height else 720

    /** Quality preference code → height ceiling (0 = auto, no ceiling). */
    private fun capHeight(pref: Int): Int = when (pref) {
        // Codes other than 1 to 4, including AUTO (0), set no ceiling.
        1 -> 1080
        2 -> 720
        3 -> 480
        4 -> 360
        else -> Int.MAX_VALUE
    }

    /** Lower = healthier. Unknown health ranks between online and offline. */
    internal fun health(s: StreamSource): Int = when (s.status) {
        "online" -> 0
        "offline" -> 2
        else -> 1
    }

    /** FPS tier (lower = preferred). 1 (smooth) prefers ≥45 fps; 2 (low) prefers fps in 0.1..31;
     *  anything else is neutral. */
    internal fun fpsRank(s: StreamSource, prefFps: Int): Int = when (prefFps) {
        1 -> if (s.fps >= 45.0) 0 else 1
        // An fps of 0 is outside the low range, so an unknown frame rate is not preferred.
        2 -> if (s.fps in 0.1..31.0) 0 else 1
        else -> 0
    }

    /**
     * Ascending quality rank (lower = better). On AUTO with a [budgetKbps], a stream whose estimated
     * bitrate exceeds the budget ranks after every in-budget stream; both groups stay resolution-ordered
     * (in-budget highest first, over-budget lowest first). Otherwise plain resolution order.
     */
    internal fun qualityRank(s: StreamSource, auto: Boolean, budgetKbps: Int): Int {
        val h = effHeight(s)
        // Offsets keep the two groups apart: at a 1080 height an in-budget stream ranks 98_920 and
        // an over-budget one 201_080, so over-budget streams sort lowest resolution first.
        if (auto && budgetKbps > 0) return if (estKbps(s) <= budgetKbps) 100_000 - h else 200_000 + h
        return 100_000 - h    // pure resolution order
    }

    /**
     * Order [sources] for play, best first. [prefQuality] caps and ranks; [prefFps] shifts ties; on AUTO
     * a measured [measuredBps] sets a bitrate budget ([qualityRank]); [deviceMaxHeight] demotes streams
     * taller than the device handles. Ties break deterministically by [StreamSource.srcId].
     */
    fun order(
        sources: List<StreamSource>,
        prefQuality: Int,
        prefFps: Int,
        measuredBps: Long,
        deviceMaxHeight: Int = Int.MAX_VALUE,
    ): List<StreamSource> {
        // An empty or single-element list is returned unchanged, without filtering or sorting.
        if (sources.size <= 1) return sources
        val cap = capHeight(prefQuality)
        // If something fits the cap (unknown height counts as fitting), play from within-cap; otherwise rank what we have.
        val capped = sources.filter { it.height == 0 || it.height <= cap }
        // When every source is taller than the cap, the whole list is ranked rather than returning
        // nothing.
        val pool = capped.ifEmpty { sources }
        val auto = prefQuality == 0
        // Budget in kbps: 80% of the measured rate.
        val budget = if (measuredBps > 0) ((measuredBps / 1000) * 0.80).toInt() else 0
        val comparator: Comparator<StreamSource> =
            compareBy<StreamSource> { health(it) }
                // Device-cap tier: a stream taller than the device's maximum ranks after those within it.
                .thenBy {
                    val h = it.height
                    // An unknown height (0) counts as within the device cap, just as it counts as
                    // fitting the quality cap.
                    if (h in 1..deviceMaxHeight) 0 else if (h > deviceMaxHeight) 1 else 0
                }
                // A pinned primary leads its tie-break class.
                .thenByDescending { it.isPrimary }
                .thenBy { qualityRank(it, auto, budget) }
                .thenBy { fpsRank(it, prefFps) }
                .thenByDescending { it.reliability ?: 0.0 }
                // true ties break by curated slot → deterministic.
                .thenBy { it.srcId }
        return pool.sortedWith(comparator)
    }

}
