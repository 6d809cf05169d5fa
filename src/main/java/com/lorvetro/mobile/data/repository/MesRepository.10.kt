/*
 * Wraps each remote read or message update in a suspend function that returns an ApiResult built
 * by ApiClientFactory.safeCall, with kneRequest passed as a function reference and the API call
 * given as a lambda. The only state is the injected MesApiService, so the calls share nothing else
 * and need no set order.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.EhsIncidentDto
import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.data.model.EquipmentMaintenanceDto
import com.lorvetro.mobile.data.model.ExecutiveBriefingDto
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.model.ProjectWbsTaskDto
import com.lorvetro.mobile.data.model.ScanResolveDataDto
import com.lorvetro.mobile.data.model.ShiftHandoverDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService

// Remote calls for shift handover, project tasks, EHS incidents, energy meters,
// equipment maintenance, messages, scan resolution and executive briefing.
// Each call is wrapped by the shared safe-call helper.
class MesRepository(
    private val api: MesApiService,
) {
    /**
     * A null plantId is passed on unchanged, so callers can leave out the plant.
     */
    suspend fun fetchExecutiveBriefing(plantId: Long? = null): ApiResult<ExecutiveBriefingDto> =
        ApiClientFactory.safeCall(::kneRequest) { api.executiveBriefing(plantId) }

    suspend fun fetchShiftHandover(): ApiResult<ShiftHandoverDto> = ApiClientFactory.safeCall(::kneRequest) { api.shiftHandover() }

    /**
     * The default scope is "mine"; the value is forwarded without any check.
     */
    suspend fun listProjectTasks(scope: String = "mine"): ApiResult<List<ProjectWbsTaskDto>> =
        ApiClientFactory.safeCall(::kneRequest) { api.listProjectTasks(scope) }

    suspend fun listEhsIncidents(): ApiResult<List<EhsIncidentDto>> = ApiClientFactory.safeCall(::kneRequest) { api.listEhsIncidents() }

    // A blank meter code is sent as no filter.
    suspend fun listEnergyMeters(code: String? = null): ApiResult<List<EnergyMeterDto>> =
        ApiClientFactory.safeCall(::kneRequest) { api.listEnergyMeters(code?.ifBlank { null }) }

    suspend fun listEquipmentMaintenance(): ApiResult<List<EquipmentMaintenanceDto>> =
        ApiClientFactory.safeCall(::kneRequest) { api.listEquipmentMaintenance() }

    /**
     * The defaults are filter "all" and page 1, and both go straight to the API, so moving past
     * the first page is the caller's job.
     */
    suspend fun listMessages(filter: String = "all", page: Int = 1): ApiResult<List<MobileMessageDto>> =
        ApiClientFactory.safeCall(::kneRequest) { api.listMessages(filter, page) }

    suspend fun markMessageRead(notificationId: String): ApiResult<MobileMessageDto> = ApiClientFactory.safeCall(::kneRequest) { api.markMessageRead(notificationId) }

    /**
     * The map's keys and counts are returned exactly as the server sends them.
     */
    suspend fun markAllMessagesRead(): ApiResult<Map<String, Int>> = ApiClientFactory.safeCall(::kneRequest) { api.markAllMessagesRead() }

    /**
     * The code is sent as given: unlike listEnergyMeters, a blank code is not turned into null.
     */
    suspend fun resolveScan(code: String): ApiResult<ScanResolveDataDto> = ApiClientFactory.safeCall(::kneRequest) { api.resolveScan(code) }

}
