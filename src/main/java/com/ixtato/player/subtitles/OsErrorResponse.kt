/*
 * Serializable error body whose missing message or status fields decode to null.
 */
package com.ixtato.player.subtitles

import kotlinx.serialization.Serializable

@Serializable
data class OsErrorResponse(
    val message: String? = null,
    val status: Int? = null,
)
