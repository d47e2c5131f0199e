package com.ixtato.player.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Brand accent, provided by [LocalBrand].
 */
@Immutable
data class Brand(val accent: Color, val accentHi: Color)
