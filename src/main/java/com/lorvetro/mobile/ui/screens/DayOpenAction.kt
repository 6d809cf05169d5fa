/*
 * Wraps a day-open callback together with one attendance record, so that invoking it passes that
 * record's work date to the callback.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.AttendanceRecordDto

private class DayOpenAction(
    private val onOpenDay: (String) -> Unit,
    private val rec: AttendanceRecordDto,
) : Function0<Unit> {
    /** Opens the day of this record by its work date. */
    override fun invoke() { onOpenDay(rec.workDate) }
}
