/*
 * Collects reminders by writing each one to PlayerSignals.reminderAlert, so only the most recent
 * reminder is kept.
 */
package com.ixtato.player.desktop

import com.ixtato.player.PlayerSignals
import com.ixtato.player.data.Reminder
import kotlinx.coroutines.flow.FlowCollector

internal object ShowReminderAlert : FlowCollector<Reminder> {
    /**
     * Each reminder from the flow replaces the current reminder alert shown by the player.
     */
    override suspend fun emit(value: Reminder) {
        PlayerSignals.reminderAlert = value
    }
}
