/*
 * Decodes one category from category_id and category_name keys, defaulting missing keys to empty
 * strings.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Category(
    @SerialName("category_id") val id: String = "",
    @SerialName("category_name") val name: String = "",
)
