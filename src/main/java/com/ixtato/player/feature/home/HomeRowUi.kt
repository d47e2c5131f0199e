package com.ixtato.player.feature.home

/** Görünüm modeli. */
data class HomeRowUi(val id: String, val title: String, val poster: Boolean,
    val cards: List<HomeCard>,
    /** "Listem" satırı mı. */
    val myList: Boolean = false,
    /** Continue Watching mı. */
    val continueRow: Boolean = false,
    /** Öğe sayısı metni. */
    val count: String? = null)
