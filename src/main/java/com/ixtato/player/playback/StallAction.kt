package com.ixtato.player.playback

/**
 * 卡顿 watchdog 的升档顺序：前一档无效才轮到下一档，GIVE_UP 为终态。
 */
enum class StallAction { SEEK_LIVE_EDGE, NUDGE, RETUNE, NEXT_SOURCE, GIVE_UP }
