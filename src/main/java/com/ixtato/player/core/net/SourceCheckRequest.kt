/*
 * Holds the fields of a source check for kotlinx serialization; only kind is required, the rest
 * default to null.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class SourceCheckRequest(
    val kind: String,
    val host: String? = null,
    val username: String? = null,
    val password: String? = null,
    val m3u_url: String? = null,
    val login_hash: String? = null,
)
