package com.ixtato.player.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Запись телеканала.
 */
@Serializable
data class Recording(
    @JsonNames("a") val id: String,
    @JsonNames("b") val title: String,
    @JsonNames("c") val path: String,
    @JsonNames("d") val icon: String?,
    @JsonNames("e") val at: Long = System.currentTimeMillis(),
    /** Имя телеканала (может быть пустым). */
    val channel: String = "",
    /** Момент старта записи, epoch ms (0 = неизвестно). */
    val startedAt: Long = 0,
    /** Размер файла, байт (0 = неизвестно). */
    val bytes: Long = 0,
) {
    /** Момент старта записи: явный, либо из id (= epoch ms), либо `at`. */
    fun start(): Long = if (startedAt > 0) startedAt else id.toLongOrNull() ?: at
}
