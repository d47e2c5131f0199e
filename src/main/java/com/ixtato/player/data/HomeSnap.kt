package com.ixtato.player.data

/** Disk snapshot: assembled rows plus the layout they were built against. */
class HomeSnap(
    val key: String,
    val pid: String,
    val layout: List<HomeRow>,
    val rows: List<HomeRowData>,
)
