package com.ixtato.player.feature.home

import com.ixtato.player.data.HomeItem

/** Satır verisi: öğeler + toplam + şimdi-oynuyor için bitiş zamanı. */
internal class RowCards(val items: List<HomeItem>, val total: Int? = null, val nowUntil: Long = 0)
