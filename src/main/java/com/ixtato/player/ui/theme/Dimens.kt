/*
 * Fixed dp sizes for posters, rail cards, channel logos and three icon steps.
 */
package com.ixtato.player.ui.theme

import androidx.compose.ui.unit.dp

/** Component sizing tokens. */
object Dimens {
    val posterHeight = 200.dp
    val railCardWidth = 160.dp
    val railCardHeight = 92.dp
    val channelLogo = 44.dp
    val iconSm = 18.dp
    val iconMd = 24.dp
    val iconLg = 28.dp
}
