package com.ixtato.player.data

import kotlinx.serialization.Serializable

/**
 * A programme recording planned for later. [durationMin] counts from [startAt]; [endAt] (0 =
 * unknown) wins when set, see [end]. [progStart] is the programme's own start (0 = unknown).
 */
@Serializable
data class ScheduledRecording(
    val id: String,
    val url: String,
    val title: String,
    val icon: String? = null,
    val startAt: Long,
    val durationMin: Int,
    val channel: String = "",
    val channelKey: String = "",
    val endAt: Long = 0,
    val progStart: Long = 0,
)
