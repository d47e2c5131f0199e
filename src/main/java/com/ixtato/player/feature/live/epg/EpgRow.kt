package com.ixtato.player.feature.live.epg

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme

/**
 * Linha da grelha EPG: canal, número, stream e os seus programas.
 */
data class EpgRow(
    val ref: MediaRef,
    val num: Int,
    val streamId: Long,
    val programmes: List<Programme>,
)
