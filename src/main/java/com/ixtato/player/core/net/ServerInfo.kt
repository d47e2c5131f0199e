/*
 * Decodes server connection details; absent fields become null, and protocol comes from the
 * server_protocol key.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val url: String? = null,
    val port: String? = null,
    @SerialName("server_protocol") val protocol: String? = null,
)
