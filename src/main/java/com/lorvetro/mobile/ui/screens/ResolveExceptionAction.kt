/*
 * Resolves one production exception through the repository using the trimmed resolution text, then
 * updates shared Compose states: the active-exception selection is cleared in either outcome, a
 * success or error message is set, and only on success is a fresh list load started.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun resolveExceptionAction(
    repository: MesRepository,
    exc: ProductionExceptionSummaryDto,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    resolutionText: MutableState<String>,
    activeException: MutableState<ProductionExceptionSummaryDto?>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    currentScope: String,
    loading: MutableState<Boolean>,
    items: MutableState<List<ProductionExceptionSummaryDto>>,
    loadJob: MutableState<Job?>,
) {
    // Busy is raised before the suspend call and lowered in each branch, and the old error is
    // cleared so only this attempt's outcome shows.
    busy.value = true
    errorMessage.value = null
    when (val result = repository.resolveException(exc.id, resolutionText.value.trim())) {
        is ApiResult.Success -> {
            activeException.value = null
            successMessage.value = result.message ?: "异常已关闭。"
            busy.value = false
            // Reload the list so the resolved exception shows its new status
            loadList(scope, repository, currentScope, loading, errorMessage, items, loadJob)
        }
        is ApiResult.Error -> {
            activeException.value = null
            errorMessage.value = result.message
            busy.value = false
        }
    }
}
