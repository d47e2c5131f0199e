package com.ixtato.player.feature.live

/** Synthetic category id holding every channel. */
const val ALL = "__all__"

/** Synthetic category id holding the user's favourite channels. */
const val FAV = "__fav__"
