package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** One error report for the panel; [detail] is already redacted and cut. */
@Serializable
data class PlayerErrorReportRequest(
    val app: String,
    val version: String,
    val screen: String,
    val code: String,
    val message_key: String,
    val http: Int = 0,
    val detail: String? = null,
    val host: String? = null,
    val stream_id: Long? = null,
    val username: String? = null,
)
