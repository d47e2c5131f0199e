/*
 * User record whose download allowance and vip flag decode through custom serializers; absent
 * fields default to zero, null or false.
 */
package com.ixtato.player.subtitles

import com.ixtato.player.core.net.LenientBoolSerializer
import com.ixtato.player.core.net.LenientIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class OsUser(
    @Serializable(LenientIntSerializer::class) val allowed_downloads: Int = 0,
    val level: String? = null,
    @Serializable(LenientBoolSerializer::class) val vip: Boolean = false,
)
