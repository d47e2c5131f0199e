@file:JvmName("XtreamModelsKt")

package com.ixtato.player.core.net

/** Parse the raw `similar` value of the info meta. */
fun VodInfoMeta.similarTitles(): List<SimilarTitle> =
    SimilarTitle.parse(similar)

/**
 * Same parsing as the movie variant, applied to the series meta's raw similar value.
 */
fun SeriesInfoMeta.similarTitles(): List<SimilarTitle> =
    SimilarTitle.parse(similar)
