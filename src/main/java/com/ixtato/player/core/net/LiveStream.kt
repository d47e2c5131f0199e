/*
 * Describes one live channel entry decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto Kotlin properties through @SerialName and decoding each numeric field with the named
 * Lenient serializers instead of the built-in ones.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes to 0, 0.0, an empty
 * string or null; icon and epgChannelId are the only nullable fields.
 */
@Serializable
data class LiveStream(
    @Serializable(with = LenientIntSerializer::class) val num: Int = 0,
    val name: String = "",
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0,
    @SerialName("stream_icon") val icon: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    @SerialName("category_id") val categoryId: String = "",
    @SerialName("tv_archive") @Serializable(with = LenientIntSerializer::class) val tvArchive: Int = 0,
    @SerialName("tv_archive_duration") @Serializable(with = LenientIntSerializer::class) val tvArchiveDuration: Int = 0,
    val quality: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val fps: Double = 0.0,
    @SerialName("is_adult") @Serializable(with = LenientIntSerializer::class) val isAdult: Int = 0,
    val url: String = "",
    @SerialName("audio_channels") @Serializable(with = LenientIntSerializer::class) val audioChannels: Int = 0,
    @SerialName("backup_of") @Serializable(with = LenientLongSerializer::class) val backupOf: Long = 0,
)
