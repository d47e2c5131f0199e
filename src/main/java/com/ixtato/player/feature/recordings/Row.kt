package com.ixtato.player.feature.recordings

import androidx.compose.ui.graphics.Color

/** One section row with optional progress and sub-line colour. */
private class Row(val key: String, val title: String, val sub: String, val icon: String?, val actions: List<Pair<String, () -> Unit>>, val progress: Float? = null, val subColor: Color? = null)
