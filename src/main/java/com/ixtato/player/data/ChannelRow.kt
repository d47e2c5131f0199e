package com.ixtato.player.data

/** The stored fields of one channel row that a live refresh compares to skip unchanged rows. */
data class ChannelRow(
    val catId: String,
    val name: String,
    val icon: String?,
    val num: Int,
    val quality: String,
    val fps: Double,
    val tvArchive: Int,
    val tvArchiveDuration: Int,
    val sort: Int,
    val isAdult: Int,
    val audioChannels: Int,
)
