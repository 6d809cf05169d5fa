/*
 * Packages the arguments for loadList into a no-argument function object, so the call can be
 * handed around as a () -> Unit callback.
 */
package com.lorvetro.mobile.ui.screens

/**
 * IncomingInspectionsScreen 中呼叫 loadList 的動作
 */
private class LoadListAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.lorvetro.mobile.data.repository.MesRepository,
    private val currentStatus: String, 
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val items: androidx.compose.runtime.MutableState<List<com.lorvetro.mobile.data.model.IncomingInspectionDto>>
) : () -> Unit {
    /**
     * Every call passes the same captured values, so the status stays the one given at
     * construction; another status needs a new instance.
     */
    override fun invoke() {
        loadList(scope, repository, currentStatus, loading, errorMessage, items)
    }
}
