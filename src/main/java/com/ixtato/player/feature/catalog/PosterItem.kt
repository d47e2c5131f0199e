package com.ixtato.player.feature.catalog

/**
 * Poster-katalog birimi. [src] item'ın kaynağı, [genre] türü; ikisi de verilmeyebilir.
 */
data class PosterItem(
    val id: Long,
    val name: String,
    val image: String?,
    val key: String,
    val favEnabled: Boolean,
    val src: String? = null,
    val genre: String? = null,
)
