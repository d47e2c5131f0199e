package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Przypomnienie o programie na kanale. Przy dekodowaniu JSON każde pole
 * przyjmuje też krótką jednoliterową nazwę.
 */
@Serializable
data class Reminder(
    @JsonNames("a")
    val id: String,
    @JsonNames("b")
    val streamId: Long,
    @JsonNames("c")
    val channelKey: String,
    @JsonNames("d")
    val url: String,
    @JsonNames("e")
    val channelTitle: String,
    @JsonNames("f")
    val icon: String?,
    @JsonNames("g")
    val programmeTitle: String,
    @JsonNames("h")
    val startAt: Long,
)
