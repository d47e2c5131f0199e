package com.ixtato.player.feature.recordings

/**
 * Each label is a numeric key passed in; the numbers need not follow declaration order.
 */
private enum class Sec(val label: Int) { LIBRARY(612), SCHEDULED(614), REMINDERS(613), DOWNLOADS(107) }
