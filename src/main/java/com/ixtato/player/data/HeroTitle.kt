package com.ixtato.player.data

import kotlinx.serialization.Serializable

/**
 * A "featured" title for the home hero. [id] is within that title's own
 * namespace (movies or series, depending on [series]).
 */
@Serializable
data class HeroTitle(
    val id: Long,
    val series: Boolean,
    val name: String,
    val poster: String?,
    val ext: String,
) {
    /** Stable key across the two namespaces. */
    val key get() = (if (series) "series:" else "movie:") + id
}
