package com.ixtato.player.data

/**
 * Home "smart row" kinds — single source of truth.
 */
object Home {
    const val CONTINUE = "continue"
    const val FAVORITES = "favorites"
    // Recently watched / Recently opened.
    const val RECENT_LIVE = "recent_live"
    const val RECENT = "recent"
    // One pre-scoped genre row per provider category. Sports (Live) is the special case.
    const val SPORTS = "sports"
    const val LIVE_CAT = "live_cat"
    const val VOD_CAT = "vod_cat"
    const val SERIES_CAT = "series_cat"

    const val POPULAR_MOVIES = "popular_movies"
    const val POPULAR_SERIES = "popular_series"

    /**
     * LIVE_CAT, VOD_CAT and SERIES_CAT are per-category rows and are not listed here.
     */
    val SMART_KINDS: List<String> =
        listOf(CONTINUE, FAVORITES, RECENT, RECENT_LIVE, SPORTS, POPULAR_MOVIES, POPULAR_SERIES)

    fun popularRow(kind: String): HomeRow? = when (kind) {
        POPULAR_MOVIES -> HomeRow(POPULAR_MOVIES, "Popular movies", POPULAR_MOVIES)
        POPULAR_SERIES -> HomeRow(POPULAR_SERIES, "Popular series", POPULAR_SERIES)
        else -> null
    }

    fun popularRows(): List<HomeRow> =
        listOfNotNull(popularRow(POPULAR_MOVIES), popularRow(POPULAR_SERIES))

    /**
     * Inserts the popular rows right after the Continue row (or at the top),
     * skipping any that are already present.
     */
    fun withPopular(rows: List<HomeRow>): List<HomeRow> {
        val out = rows.toMutableList()
        val continueIndex = out.indexOfFirst { it.kind == CONTINUE }
        // With no Continue row, indexOfFirst gives -1, so insertion starts at 0 (the top).
        var at = continueIndex + 1
        for (row in popularRows()) {
            // Matching on id as well as kind means a saved row reusing a popular id is treated as
            // already present.
            val existing = out.indexOfFirst { it.kind == row.kind || it.id == row.id }
            if (existing >= 0) {
                // An existing popular row moves the insertion point after it, so the next popular
                // row lands next to it.
                at = existing + 1
            } else {
                out.add(at.coerceIn(0, out.size), row)
                at += 1
            }
        }
        return out
    }

    /** Returns the saved rows with the popular rows added, or null if nothing changes. */
    fun introducePopular(saved: List<HomeRow>?, done: Boolean): List<HomeRow>? {
        if (done || saved == null) return null
        val next = withPopular(saved)
        // withPopular only adds rows, so an unchanged size means both popular rows were already
        // there.
        return if (next.size == saved.size) null else next
    }
}
