package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps loadDetail in a no-argument callback that captures the scope, repository, task id and the
 * screen's state holders, so a UI event can start a detail load without supplying any of them.
 */
internal fun loadDetailAction(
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
