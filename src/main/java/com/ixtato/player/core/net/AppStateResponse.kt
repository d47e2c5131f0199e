package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Group app state: viewers, docs, playback progress and favourites,
 * together with the revision it belongs to.
 *
 * The scalar fields are read leniently so that loosely typed values still decode.
 */
@Serializable
data class AppStateResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok             : Boolean                  = false,
    @Serializable(with = LenientIntSerializer::class)
    val changed        : Int                      = 0,
    @Serializable(with = LenientLongSerializer::class)
    val rev            : Long                     = 0,
    val viewers        : List<AppStateViewer>     = emptyList(),
    val docs           : List<AppStateDoc>        = emptyList(),
    val progress       : List<AppStateProgress>   = emptyList(),
    val favourites     : List<AppStateFav>        = emptyList()
)
