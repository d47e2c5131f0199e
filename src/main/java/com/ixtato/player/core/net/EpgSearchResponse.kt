/*
 * Holds a decoded search reply made of EpgSearchHit entries.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * A missing results field decodes as null, and single entries may be null.
 */
@Serializable
data class EpgSearchResponse(
    val results: List<EpgSearchHit?>? = null,
)
