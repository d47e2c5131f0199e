package com.ixtato.player.feature.live.epg

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Programme

/** Acções partilhadas da grelha EPG, fornecidas por quem a mostra. */
class EpgGridActions(
    val onTune: (MediaRef) -> Unit,
    val onLong: (MediaRef) -> Unit,
    val onOpenViewer: (MediaRef) -> Unit,
    val onFocusLeft: () -> Unit,
    val onNeedEpg: (Long) -> Unit,
    val onNeedEpgAll: (Long) -> Unit = {},
    val onRowFocused: (MediaRef) -> Unit = {},
    /** Programa passado. Default = viewer. */
    val onProgrammePast: (MediaRef, Programme) -> Unit = { r, _ -> onOpenViewer(r) },
    /** Programa futuro. Default = viewer. */
    val onProgrammeFuture: (MediaRef, Programme) -> Unit = { r, _ -> onOpenViewer(r) },
    /** Reproduzir em ecrã inteiro. Default = tune. */
    val onFullscreen: (MediaRef) -> Unit = onTune,
    // Rearranjo de canais: devolve true se o caller alterou a ordem.
    val onMove: (MediaRef, Int) -> Boolean = { _, _ -> false },
    /** Abre a busca de programas. null = sem busca. */
    val onSearch: (() -> Unit)? = null,
)
