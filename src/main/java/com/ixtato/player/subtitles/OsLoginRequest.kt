/*
 * Serializable login body whose username and password are both required and have no defaults.
 */
package com.ixtato.player.subtitles

import kotlinx.serialization.Serializable

@Serializable
data class OsLoginRequest(
    val username: String,
    val password: String,
)
