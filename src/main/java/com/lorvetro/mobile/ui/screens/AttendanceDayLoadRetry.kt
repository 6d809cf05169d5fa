/*
 * Stores one workDate together with its scope, repository and MutableState holders, so that
 * invoking the object reruns loadAttendanceDay with those same arguments as a no-argument
 * retry callback.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.AttendanceDayDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

internal class AttendanceDayLoadRetry(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val workDate: String,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val day: MutableState<AttendanceDayDto?>,
) : () -> Unit {
    override fun invoke() {
        // The same stored holders are passed on every call, and this object keeps no state of its
        // own.
        loadAttendanceDay(scope, repository, workDate, loading, errorMessage, day)
    }
}
