/*
 * Eight fixed dp spacing steps, rising from 2 to 48 dp.
 */
package com.ixtato.player.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing tokens. */
object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp
}
