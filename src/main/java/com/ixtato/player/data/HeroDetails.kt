/*
 * Holds optional display fields for one item, serializable with kotlinx.serialization, and merges
 * two partial records field by field while deriving a short genre line.
 */
package com.ixtato.player.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a record can be built or decoded from partial data.
 */
@Serializable
data class HeroDetails(
    val backdrop: String? = null,
    val logo: String? = null,
    val rating: String? = null,
    val year: String? = null,
    val genres: String? = null,
    val plot: String? = null,
    val certification: String? = null,
    val complete: Boolean = false,
) {
    /**
     * Keeps this record's non-null values, even blank ones, and fills only nulls from seed; e.g.
     * rating null here and "7.1" in seed gives "7.1". complete becomes true if either record is
     * complete.
     */
    fun mergedOver(seed: HeroDetails): HeroDetails =
        HeroDetails(
            backdrop = backdrop ?: seed.backdrop,
            logo = logo ?: seed.logo,
            rating = rating ?: seed.rating,
            year = year ?: seed.year,
            genres = genres ?: seed.genres,
            plot = plot ?: seed.plot,
            certification = certification ?: seed.certification,
            complete = complete || seed.complete,
        )

    // Up to three non-blank genres, joined with a middle dot; null when none remain.
    val genreLine: String?
        get() = genres?.split(',', '/', '|')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.take(3)?.joinToString(" · ")?.takeIf { it.isNotEmpty() }
}
