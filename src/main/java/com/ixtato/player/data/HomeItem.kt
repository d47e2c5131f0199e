package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** An entry for the home shelves. */
@Serializable
data class HomeItem(
    val key: String,
    val title: String,
    val image: String? = null,
    val progress: Float = 0f,
    val subtitle: String? = null,
    val ref: MediaRef? = null,
    val progressKey: String? = null,
    val next: Boolean = false,
    val show: String = "",
    /** Not serialized; comes back empty after decoding. */
    @Transient val queue: List<MediaRef> = emptyList(),
    val queueIndex: Int = 0,
)
