package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the same capturing callback as loadDetailAction, so each call runs loadDetail again with
 * the same captured task id and the same state holders that the first load uses.
 */
internal fun reloadDetailAction(
    scope: CoroutineScope,
    repository: MesRepository,
    taskId: Long,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    task: MutableState<OfficeTaskDto?>,
    progressSlider: MutableFloatState
): () -> Unit = {
    loadDetail(scope, repository, taskId, loading, errorMessage, task, progressSlider)
}
