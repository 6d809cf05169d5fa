/*
 * Wraps a loadList call with its captured scope, repository, status and caller-owned state holders
 * as a no-argument function object.
 */
package com.lorvetro.mobile.ui.screens

/**
 * IncomingInspectionsScreen 中呼叫 loadList 的動作
 */
internal class IncomingRetryLoadListAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.lorvetro.mobile.data.repository.MesRepository,
    private val currentStatus: String, 
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val items: androidx.compose.runtime.MutableState<List<com.lorvetro.mobile.data.model.IncomingInspectionDto>>,
    private val loadJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>
) : () -> Unit {
    /**
     * The status is a plain String fixed at construction, so each invocation reloads for that same
     * status whatever the screen shows later.
     */
    override fun invoke() {
        loadList(scope, repository, currentStatus, loading, errorMessage, items, loadJob)
    }
}
