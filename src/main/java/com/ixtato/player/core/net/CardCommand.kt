/*
 * Serializable card command; absent fields decode as empty strings or zero, and `at` is read with
 * LenientLongSerializer.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CardCommand(
    val kind: String = "",
    val state: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val at: Long = 0,
)
