/*
 * Wraps an optional brand; ok defaults false and decodes via LenientBoolSerializer.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class BrandResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val brand: BrandDto? = null,
)
