package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Slim snapshot of a program's display fields, serializable as JSON.
 *
 * Properties are encoded under their full names; [JsonNames] also lets decoding
 * accept the single-letter keys listed on each property.
 */
@Serializable
data class MediaRef(
    @JsonNames("a") val key: String,
    @JsonNames("b") val title: String,
    @JsonNames("c") val icon: String?,
    @JsonNames("d") val url: String,
    @JsonNames("e") val type: String,
    @JsonNames("f") val at: Long = System.currentTimeMillis(),
    @JsonNames("g") val quality: String? = null,
    @JsonNames("h") val fps: Int? = null,
    @JsonNames("i") val catchup: Boolean = false,
    @JsonNames("j") val catchupDays: Int = 0,
    @JsonNames("k") val isAdult: Boolean = false,
    @JsonNames("l") val src: String? = null,
    @JsonNames("m") val num: Int = 0,
    @JsonNames("n") val seriesId: Long = 0,
    @JsonNames("o") val still: String? = null,
    @JsonNames("p") val season: Int = 0,
    @JsonNames("q") val episode: Int = 0,
    @JsonNames("r") val audioChannels: Int = 0,
) {
    /** Non-blank [quality] and a frame-rate tag, e.g. "1080p" and 24 give ["1080p", "24fps"]. */
    val qualityTags: List<String>
        get() = listOfNotNull(
            quality?.takeIf { it.isNotBlank() },
            fps?.takeIf { it >= 1 }?.let { "${it}fps" },
        )
}
