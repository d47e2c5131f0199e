package com.ixtato.player.subtitles

/**
 * Everything needed to find subtitles for a title. All fields are optional;
 * callers pass whatever they have.
 */
data class SubtitleSearchRequest(
    val tmdbId: Int? = null,
    val parentTmdbId: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val query: String? = null,
    val year: Int? = null,
)
