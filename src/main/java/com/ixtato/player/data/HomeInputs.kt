package com.ixtato.player.data

/** Версии источников данных главной; по ним вычисляются зависимости строк (deps). */
internal data class HomeInputs(
    val progress: Int = 0, val recent: Int = 0, val favs: Int = 0,
    val web: Int = 0, val hidden: Int = 0, val catalog: Int = 0, val sports: Int = 0
)
