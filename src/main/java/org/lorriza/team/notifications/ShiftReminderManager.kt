package org.lorriza.team.notifications

actual object ShiftReminderManager {
    /**
     * This desktop implementation only prints the shift end time; context is never read.
     */
    actual fun scheduleReminder15MinBefore(
        context: Any?,
        shiftEndTime: String?
    ) {
        println("[ShiftReminderManager] Desktop reminder scheduled 15m before shift end: $shiftEndTime")
    }

    actual fun cancelReminder(context: Any?) {
        println("[ShiftReminderManager] Desktop reminder cancelled")
    }
}
