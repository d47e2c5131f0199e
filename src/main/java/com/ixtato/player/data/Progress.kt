package com.ixtato.player.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** Where a viewer is in one title. Decoding also accepts the short keys "a" to "d". */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Progress(
    @JsonNames("a") val positionMs: Long,
    @JsonNames("b") val durationMs: Long,
    @JsonNames("c") val at: Long = System.currentTimeMillis(),
    @JsonNames("d") val hidden: Boolean = false,
) {
    /** Share of the title watched, clamped to 0..1; 0 when the duration is unknown. */
    val fraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Within the last 20 seconds, or at least 95% through. */
    val finished: Boolean
        get() = durationMs > 0 && (positionMs >= durationMs - 20_000 || positionMs >= durationMs * 95 / 100)
}
