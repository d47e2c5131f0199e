/*
 * Holds a viewer's favorites, recents, per-key watch progress and optional home rows as one
 * JSON-serializable record.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.TolerantListSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding also accepts keys a–d as alternate names, and absent keys fall back to empty
 * collections or null home.
 */
@Serializable
data class ViewerBackup(
    @JsonNames("a") @Serializable(with = TolerantListSerializer::class) val favorites: List<MediaRef> = emptyList(),
    @JsonNames("b") @Serializable(with = TolerantListSerializer::class) val recents: List<MediaRef> = emptyList(),
    @JsonNames("c") val watch: Map<String, Progress> = emptyMap(),
    @JsonNames("d") @Serializable(with = TolerantListSerializer::class) val home: List<HomeRow>? = null,
)
