/*
 * Holds one immutable version record; as a data class it compares, hashes and copies by value, and
 * only icon may be null.
 */
package com.ixtato.player.data

data class Version(
    val id: Long,
    val name: String,
    val icon: String?,
    val ext: String,
    val lg: String,
    val vq: String,
    val vp: String,
    val vr: Int,
)
