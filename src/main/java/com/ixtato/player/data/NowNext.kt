package com.ixtato.player.data

/**
 * 节目单当前/下一档。
 */
data class NowNext(val now: Programme?, val next: Programme?)
