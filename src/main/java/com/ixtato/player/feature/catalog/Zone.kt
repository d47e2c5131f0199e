package com.ixtato.player.feature.catalog

/** Katalog ekranının odak bölgeleri (RAIL/CATS/GRID, + SEARCH kutusu). */
internal enum class Zone { RAIL, CATS, GRID, SEARCH }
