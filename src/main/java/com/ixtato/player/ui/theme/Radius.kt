/*
 * Four fixed dp corner radii, rising from 8 to 24 dp.
 */
package com.ixtato.player.ui.theme

import androidx.compose.ui.unit.dp

/** Corner-radius tokens. */
object Radius {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val pill = 24.dp
}
