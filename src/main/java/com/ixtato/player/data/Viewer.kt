/*
 * Holds a viewer profile that kotlinx.serialization can encode and decode.
 */
package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts each property name or its one-letter alias, and color and isKids fall back to
 * their defaults when absent.
 */
@Serializable
data class Viewer(
    @JsonNames("a") val id: String,
    @JsonNames("b") val name: String,
    @JsonNames("c") val color: Long = 0xFF3DDC84L,
    @JsonNames("d") val isKids: Boolean = false
)
