/*
 * Holds one serializable app-state record: a viewer key, a kind, an optional JSON payload and an
 * update time.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so decoding accepts input that leaves any of them out.
 */
@Serializable
data class AppStateDoc(
    val viewer_key: String = "",
    val kind: String = "",
    val payload: JsonElement? = null,
    @Serializable(with = LenientLongSerializer::class)
    val updated_at: Long = 0L,
)
