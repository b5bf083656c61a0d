/*
 * Both calls only print a console line and ignore the context, so the end time is printed as
 * given, even when it is null.
 */
package org.lorriza.team.notifications

object ShiftReminderManager {
    fun scheduleReminder15MinBefore(
        context: Any?,
        shiftEndTime: String?
    ) {
        println("[ShiftReminderManager] Desktop reminder scheduled 15m before shift end: $shiftEndTime")
    }

    fun cancelReminder(context: Any?) {
        println("[ShiftReminderManager] Desktop reminder cancelled")
    }
}
