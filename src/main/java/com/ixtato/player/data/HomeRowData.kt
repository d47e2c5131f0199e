package com.ixtato.player.data

import kotlinx.serialization.Serializable

/**
 * One home-screen row: a title, its items, and when it was built (epoch millis).
 * Serializable so it can be persisted.
 *
 * [total] — the full item count for the row; null when not set.
 * [nowUntil] — epoch millis until which the currently-airing programme runs; 0 otherwise.
 * [at] — epoch millis when this row was assembled.
 */
@Serializable
data class HomeRowData(
    val row: HomeRow,
    val title: String,
    val items: List<HomeItem>,
    val total: Int? = null,
    val nowUntil: Long = 0L,
    val at: Long = 0L,
    val deps: Int = 0,
)
