/*
 * Holds a subtitle id and its attributes; defaults fill any fields missing from decoded input.
 */
package com.ixtato.player.subtitles

import kotlinx.serialization.Serializable

@Serializable
data class OsSubtitleData(
    val id: String = "",
    val attributes: OsAttributes = OsAttributes(),
)
