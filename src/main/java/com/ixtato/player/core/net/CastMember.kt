/*
 * Serializable cast entry; an absent name or character decodes as empty, and an absent profile as
 * null.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CastMember(
    val name: String = "",
    val character: String = "",
    val profile: String? = null,
)
