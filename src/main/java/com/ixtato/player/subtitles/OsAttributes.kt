/*
 * Holds one subtitle entry's attributes decoded with kotlinx.serialization; every property has a
 * default, so an absent key becomes null, zero, false or an empty file list.
 */
package com.ixtato.player.subtitles

import com.ixtato.player.core.net.LenientBoolSerializer
import com.ixtato.player.core.net.LenientIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class OsAttributes(
    val language: String? = null,
    val release: String? = null,
    @Serializable(with = LenientIntSerializer::class)
    val download_count: Int = 0,
    val ratings: Double = 0.0,
    @Serializable(with = LenientBoolSerializer::class)
    val from_trusted: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val ai_translated: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val machine_translated: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val hearing_impaired: Boolean = false,
    val files: List<OsFile> = emptyList()
)
