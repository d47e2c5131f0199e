package com.ixtato.player.data

import java.util.UUID

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** An Xtream/M3U playlist provider. */
@Serializable
data class PlaylistSource(
    @JsonNames("a") val id: String = UUID.randomUUID().toString(),
    @JsonNames("b") val label: String = "",
    @JsonNames("c") val host: String = "",
    @JsonNames("d") val username: String = "",
    @JsonNames("e") val password: String = "",
    @JsonNames("f") val kind: String = "xtream",
    @JsonNames("g") val m3uUrl: String = "",
)
