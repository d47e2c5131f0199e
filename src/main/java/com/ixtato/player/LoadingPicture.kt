package com.ixtato.player

/**
 * A picture to show while loading, with whether it is a still (a wide picture) rather than a poster.
 */
data class LoadingPicture(val url: String, val isStill: Boolean)
