/*
 * Acts as a no-argument load callback, for the first load and the top bar's refresh, that calls
 * loadAttendanceDay for the stored workDate, using the scope, repository and MutableState
 * holders captured at construction.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.AttendanceDayDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

internal class AttendanceDayLoadAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val workDate: String,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val day: MutableState<AttendanceDayDto?>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation starts a fresh load with identical arguments, and nothing here tracks
        // earlier calls.
        loadAttendanceDay(scope, repository, workDate, loading, errorMessage, day)
    }
}
