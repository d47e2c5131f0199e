/*
 * Holds one home card's display data and the callback that runs when the card is activated.
 */
package com.ixtato.player.feature.home

data class HomeCard(val key: String, val title: String, val image: String?,
    val progress: Float, val subtitle: String? = null,
    /** Kaldırma anahtarı (null = kaldırılamaz). */
    val removeKey: String? = null,
    val activate: () -> Unit)
