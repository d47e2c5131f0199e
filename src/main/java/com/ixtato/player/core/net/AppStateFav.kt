package com.ixtato.player.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One favourite of a viewer; [payload] is the item's wire map, [deleted] marks a tombstone. */
@Serializable
data class AppStateFav(
    val viewer_key: String = "",
    val item_key: String = "",
    val payload: JsonElement? = null,
    @Serializable(with = LenientBoolSerializer::class)
    val deleted: Boolean = false,
)
