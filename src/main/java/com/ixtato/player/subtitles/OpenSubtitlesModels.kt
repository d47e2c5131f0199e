package com.ixtato.player.subtitles

import kotlinx.serialization.Serializable

// OpenSubtitles REST API (v1) models.
@Serializable data class OsSearchResponse(val data: List<OsSubtitleData> = emptyList())
@Serializable data class OsSubtitleData(val attributes: OsAttributes)
@Serializable data class OsAttributes(
    val language: String? = null,
    val download_count: Int = 0,
    val release: String? = null,
    val hearing_impaired: Boolean = false,
    val files: List<OsFile> = emptyList()
)
/**
 * file_id has no default, so a file entry without it fails to decode the whole search response.
 */
@Serializable data class OsFile(val file_id: Int, val file_name: String? = null)
@Serializable data class OsLoginRequest(val username: String, val password: String)
/**
 * token has no default, so a login reply without it fails decoding and becomes an Error.
 */
@Serializable data class OsLoginResponse(val token: String, val user: OsUser? = null)
@Serializable data class OsUser(val level: String? = null, val allowed_downloads: Int = 0)
@Serializable data class OsDownloadRequest(val file_id: Int)
/**
 * A remaining value of -1 means the reply carried no remaining count.
 */
@Serializable data class OsDownloadResponse(val link: String, val remaining: Int = -1, val message: String? = null)
// Error body returned by the API; its message is read for failure descriptions.
@Serializable data class OsErrorResponse(val message: String? = null, val status: Int? = null)

fun List<SubtitleHit>.isEmptyResult() = isEmpty()
