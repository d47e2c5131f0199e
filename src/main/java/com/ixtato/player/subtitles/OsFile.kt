/*
 * Serializable file entry pairing a numeric id with an optional name.
 */
package com.ixtato.player.subtitles

import com.ixtato.player.core.net.LenientIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class OsFile(
    @Serializable(with = LenientIntSerializer::class)
    val file_id: Int = 0,
    val file_name: String? = null,
)
