/*
 * Lists the destinations pushed onto Navigator's stack; screens without arguments are data
 * objects, and screens that take arguments are data classes.
 */
package com.ixtato.player.ui.tv

sealed interface Screen {
    data class Onboarding(
        val addToProfileId: String? = null,
        val withCode: Boolean = false,
    ) : Screen
    data object Home : Screen

    data class Movie(val id: Long, val src: String?) : Screen
    data class Series(val id: Long, val src: String?) : Screen
    data object Player : Screen
    data object MultiView : Screen
}
