package com.ixtato.player.data

import com.ixtato.player.core.net.TolerantListSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** Whole-profile backup: favorites, recents, group overrides, watch progress, viewers and per-viewer data. */
@Serializable
data class ProfileBackup(
    @Serializable(with = TolerantListSerializer::class)
    @JsonNames("a") val favorites: List<MediaRef> = emptyList(),
    @Serializable(with = TolerantListSerializer::class)
    @JsonNames("b") val recents: List<MediaRef> = emptyList(),
    @JsonNames("c") val groups: GroupOverride = GroupOverride(),
    @JsonNames("d") val watch: Map<String, Progress> = emptyMap(),
    @Serializable(with = TolerantListSerializer::class)
    @JsonNames("e") val viewers: List<Viewer> = emptyList(),
    @JsonNames("f") val perViewer: Map<String, ViewerBackup> = emptyMap(),
)
