package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** One home screen row. */
@Serializable
data class HomeRow(
    @JsonNames("a") val id: String,
    @JsonNames("b") val title: String,
    @JsonNames("c") val kind: String,
    @JsonNames("d") val catId: String? = null,
) {
    /** True for row kinds drawn with poster cards. */
    val poster: Boolean
        get() = kind == "vod_cat" || kind == "series_cat"
            || kind == "continue" || kind == "favorites"
            || kind == "recent" || kind == "popular_movies"
            || kind == "popular_series"
}
