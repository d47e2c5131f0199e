/*
 * Holds one serializable entry with start and stop times and a title.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * When a field is absent from the input, its default of zero or an empty title is used.
 */
@Serializable
data class EpgItem(
    @Serializable(with = LenientLongSerializer::class)
    val start: Long = 0,
    @Serializable(with = LenientLongSerializer::class)
    val stop: Long = 0,
    val title: String = ""
)
