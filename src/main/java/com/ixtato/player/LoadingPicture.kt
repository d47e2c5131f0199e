package com.ixtato.player

/**
 * A picture to show while loading, with whether it is wide.
 */
data class LoadingPicture(val url: String, val wide: Boolean)
