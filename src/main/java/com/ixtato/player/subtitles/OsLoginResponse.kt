package com.ixtato.player.subtitles

import com.ixtato.player.core.net.LenientIntSerializer
import kotlinx.serialization.Serializable

/** Token + status + user metadata of a login response. */
@Serializable
data class OsLoginResponse(
    val token: String? = null,
    @Serializable(with = LenientIntSerializer::class) val status: Int = 0,
    val user: OsUser? = null,
)
