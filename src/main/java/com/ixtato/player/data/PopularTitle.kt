package com.ixtato.player.data

/**
 * One card in a "Popular" row.
 */
data class PopularTitle(
    val id: Long,
    val name: String,
    val icon: String?,
    val ext: String = "",
)
