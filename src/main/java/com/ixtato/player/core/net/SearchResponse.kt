/*
 * Holds search results grouped as live, VOD and series lists for kotlinx.serialization.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so a missing key decodes without error.
 */
@Serializable
data class SearchResponse(
    val live: List<SearchStream> = emptyList(),
    val vod: List<SearchStream> = emptyList(),
    val series: List<SearchSeries> = emptyList(),
)
