package com.ixtato.player.feature.settings

/** Trailing action button of an [Item.Row]; [danger] marks a destructive action. */
class RowButton(val label: String, val danger: Boolean, val onClick: () -> Unit)
