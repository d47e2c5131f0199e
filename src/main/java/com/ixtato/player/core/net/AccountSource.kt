package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * One provider credential. Every field is optional when decoding; [id] is
 * read leniently and [kind] defaults to "xtream".
 */
@Serializable
data class AccountSource(
    @Serializable(with = LenientLongSerializer::class) val id: Long = 0L,
    val label: String = "",
    val kind: String = "xtream",
    val host: String? = null,
    val username: String? = null,
    val password: String? = null,
    val m3u_url: String? = null,
)
