/*
 * Bundles everything that confirming a month needs into a no-argument callback: the coroutine
 * scope, the repository, the context and the screen's mutable states for the overview, the month,
 * the busy and loading flags, location and messages. Invoking it forwards all of them unchanged to
 * doConfirmMonth, and the class keeps no state of its own.
 */
package com.lorvetro.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

private class ConfirmMonthAction(
    private val scope: CoroutineScope,
    private val overview: MutableState<AttendanceOverviewDto?>,
    private val currentMonth: MutableState<YearMonth>,
    private val repository: MesRepository,
    private val actionBusy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val locating: MutableState<Boolean>,
    private val hasLocationPermission: MutableState<Boolean>,
    private val locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
) : Function0<Unit> {
    override fun invoke() {
        // The MutableState holders are passed rather than their values, so doConfirmMonth sees the
        // values current at the moment of the call and its writes reach the screen.
        doConfirmMonth(
            scope = scope,
            overview = overview,
            currentMonth = currentMonth,
            repository = repository,
            actionBusy = actionBusy,
            errorMessage = errorMessage,
            successMessage = successMessage,
            context = context,
            loading = loading,
            locating = locating,
            hasLocationPermission = hasLocationPermission,
            locationSnapshot = locationSnapshot,
        )
    }
}
