package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * One viewer (profile person) entry in the app state, keyed by [viewer_key].
 * Numeric and boolean fields are read with the lenient serializers.
 */
@Serializable
data class AppStateViewer(
    val viewer_key: String = "",
    val name: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val color: Long = 0,
    @Serializable(with = LenientBoolSerializer::class)
    val is_kids: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val deleted: Boolean = false,
    @Serializable(with = LenientLongSerializer::class)
    val updated_at: Long = 0,
)
