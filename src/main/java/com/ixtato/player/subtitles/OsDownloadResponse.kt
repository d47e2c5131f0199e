package com.ixtato.player.subtitles

import com.ixtato.player.core.net.LenientIntSerializer
import kotlinx.serialization.Serializable

/** Response to a subtitle download request; every field is optional. */
@Serializable
data class OsDownloadResponse(
    val link: String? = null,
    val file_name: String? = null,
    @Serializable(with = LenientIntSerializer::class)
    val requests: Int = 0,
    @Serializable(with = LenientIntSerializer::class)
    val remaining: Int = 0,
    val message: String? = null,
)
