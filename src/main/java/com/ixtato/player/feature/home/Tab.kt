/*
 * String constants that name the tabs; each value is identical to its constant name, so the
 * strings can be stored and compared directly.
 */
package com.ixtato.player.feature.home

/** Sekme kimlikleri. */
object Tab {
    const val HOME = "HOME"; const val SEARCH = "SEARCH"; const val LIVE = "LIVE"
    const val VOD = "VOD"; const val SERIES = "SERIES"; const val CATCHUP = "CATCHUP"
    const val RECORDINGS = "RECORDINGS"; const val SETTINGS = "SETTINGS"
    const val SPORTS = "SPORTS"; const val MYLIST = "MYLIST"
}
