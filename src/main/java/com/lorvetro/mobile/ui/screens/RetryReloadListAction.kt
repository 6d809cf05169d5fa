/*
 * Wraps the inspection-list reload in a () -> Unit object, holding the coroutine scope, repository
 * and the loading, error and item states that loadList is given.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

/** Reloads the inspection list. */
internal class RetryReloadListAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val items: MutableState<List<OperationInspectionItemDto>>,
) : () -> Unit {
    override fun invoke() {
        // The instance keeps no state of its own, so it can be invoked any number of times.
        loadList(scope, repository, loading, errorMessage, items)
    }
}
