/*
 * Immutable record of a numeric id, a name and an optional image string.
 */
package com.ixtato.player.ui

data class LookTitle(
    val id: Long,
    val name: String,
    val image: String?,
)
