/*
 * Lookup reply: the ok flag is read leniently and is false when absent, and meta is null when
 * absent.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class TmdbLookupResponse(
    @Serializable(with = LenientBoolSerializer::class) val ok: Boolean = false,
    val meta: VodInfoMeta? = null,
)
