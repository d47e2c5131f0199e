package com.ixtato.player.subtitles

import kotlinx.serialization.Serializable

/** Request body asking for the download of a subtitle file. */
@Serializable
internal data class OsDownloadRequest(
    val file_id: Int,
    /**
     * Optional subtitle format to request. Left out of the encoded body
     * when null, unless defaults are encoded.
     */
    val sub_format: String? = null,
)
