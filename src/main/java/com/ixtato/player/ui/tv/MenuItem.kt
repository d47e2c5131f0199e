package com.ixtato.player.ui.tv

/** Item de menú: etiqueta, si está habilitado y la acción al pulsarlo. */
class MenuItem(
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit = {},
)
