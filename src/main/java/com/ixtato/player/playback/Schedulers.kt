package com.ixtato.player.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** 取 Flow 的第一个值。 */
internal suspend fun <T> Flow<T>.firstValue(): T = first()
