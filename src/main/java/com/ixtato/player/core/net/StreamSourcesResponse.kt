/*
 * Holds a stream's decoded sources; stream_id goes through LenientLongSerializer, and missing
 * fields default to 0 and empty.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamSourcesResponse(
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0L,
    val sources: List<StreamSource> = emptyList(),
)
