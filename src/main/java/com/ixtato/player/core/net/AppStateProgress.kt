/*
 * Holds one viewer's playback progress for one item as a serializable record; defaults let missing
 * fields decode as empty or zero.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * The three Long fields and two flags decode through the lenient serializers, not the default
 * ones.
 */
@Serializable
data class AppStateProgress(
    val viewer_key: String = "",
    val item_key: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val position_ms: Long = 0L,
    @Serializable(with = LenientLongSerializer::class)
    val duration_ms: Long = 0L,
    @Serializable(with = LenientBoolSerializer::class)
    val finished: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val hidden: Boolean = false,
    @Serializable(with = LenientLongSerializer::class)
    val updated_at: Long = 0L,
)
