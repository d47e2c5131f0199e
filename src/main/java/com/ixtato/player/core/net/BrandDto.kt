/*
 * Optional branding fields; any key missing from the JSON decodes as null.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class BrandDto(
    val accent_color: String? = null,
    val app_name: String? = null,
    val logo_url: String? = null,
)
