package com.ixtato.player.data

import kotlin.comparisons.compareValues

/** Сортировка запланированных записей по времени старта. */
class RecordingPlanByStartTime<T> : Comparator<T> {
    /**
     * Both arguments are cast to ScheduledRecording, so any other element type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as ScheduledRecording).startAt, (b as ScheduledRecording).startAt)

}
