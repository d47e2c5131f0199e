package com.ixtato.player.feature.settings

/** The open options panel. [returnIndex] is the Choice row to re-focus on close. */
data class Options(
    val label: String,
    val options: List<Pair<String, Any>>,
    val current: Any,
    val help: String?,
    val onPick: (Any) -> Unit,
    val returnIndex: Int,
)
