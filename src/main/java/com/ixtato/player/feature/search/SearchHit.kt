/*
 * Holds one search result as an immutable value, with optional fields defaulting to null, empty or
 * false.
 */
package com.ixtato.player.feature.search

import com.ixtato.player.data.GuideHit

/**
 * SearchState stores these as one list per rail.
 */
data class SearchHit(
    val id: Long,
    val name: String,
    val image: String?,
    val type: String,
    val src: String? = null,
    val category: String = "",
    val guide: GuideHit? = null,
    val isAdult: Boolean = false,
    /** Source category id. */
    val catId: String? = null,
)
