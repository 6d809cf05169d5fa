/*
 * Bundles the arguments for loadCurrent into an object so the call can be made later. The scope,
 * the key, the repository and eight Compose state holders are fixed at construction, and invoke()
 * passes them on by name. As a Function0<Unit>, an instance fits any parameter typed () -> Unit.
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

internal class OperationsHubLoadCurrentRetry(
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
    /**
     * Every invocation reuses the same key and the same state objects, so results from loadCurrent
     * land in the states the caller already observes.
     */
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
