/*
 * Models one browser playback entry for decoding with kotlinx.serialization.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes to zero, an empty string or false; the
 * numeric and boolean fields go through the lenient serializers.
 */
@Serializable
data class BrowserPlay(
    @Serializable(with = LenientLongSerializer::class)
    val session_id: Long = 0,
    val stream: String = "",
    val name: String = "",
    val ip: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val last_seen: Long = 0,
    @Serializable(with = LenientBoolSerializer::class)
    val app: Boolean = false,
)
