package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * SMB source settings: server, share and credentials, plus a share-relative
 * folder path used to build file URLs.
 */
@Serializable
data class SmbConfig(
    @JsonNames("a") val enabled: Boolean = false,
    @JsonNames("b") val host: String = "",
    @JsonNames("c") val share: String = "",
    @JsonNames("d") val user: String = "",
    @JsonNames("e") val pass: String = "",
    @JsonNames("f") val path: String = "", // share-relative folder
) {
    fun urlFor(name: String): String {
        // Trimming slashes keeps one separator: path "/movies/" with name "a.mkv" gives
        // "movies/a.mkv"; an empty path adds nothing.
        val p = path.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        return "smb://${host.trim('/')}/${share.trim('/')}/$p$name"
    }

    /**
     * A config with a blank host or share never counts as usable, even when enabled.
     */
    val valid: Boolean get() = enabled && host.isNotBlank() && share.isNotBlank()
}
