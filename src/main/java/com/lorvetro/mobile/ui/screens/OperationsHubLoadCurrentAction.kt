/*
 * Packages a loadCurrent call as a no-argument object: the constructor captures the scope, the
 * key, the repository and eight Compose state holders, and invoke() hands them over unchanged.
 * Implementing Function0<Unit> lets an instance stand in wherever a () -> Unit is expected.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.EhsIncidentDto
import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.data.model.EquipmentMaintenanceDto
import com.lorvetro.mobile.data.model.ProjectWbsTaskDto
import com.lorvetro.mobile.data.model.ShiftHandoverDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * currentKey is fixed at construction, so a different key needs a new instance. The MutableState
 * references are shared with the caller, so whatever loadCurrent writes into them reaches every
 * reader of those same states.
 */
internal class OperationsHubLoadCurrentAction(
    private val scope: CoroutineScope,
    private val currentKey: String,
    private val repository: MesRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val handover: MutableState<ShiftHandoverDto?>,
    private val projectTasks: MutableState<List<ProjectWbsTaskDto>>,
    private val ehsIncidents: MutableState<List<EhsIncidentDto>>,
    private val meters: MutableState<List<EnergyMeterDto>>,
    private val maintenance: MutableState<List<EquipmentMaintenanceDto>>,
    private val loadJob: MutableState<Job?>,
) : Function0<Unit> {
    override operator fun invoke() {
        loadCurrent(
            scope = scope,
            currentKey = currentKey,
            repository = repository,
            loading = loading,
            errorMessage = errorMessage,
            handover = handover,
            projectTasks = projectTasks,
            ehsIncidents = ehsIncidents,
            meters = meters,
            maintenance = maintenance,
            loadJob = loadJob,
        )
    }
}
