/*
 * Packages an inspection-list reload as a () -> Unit object, capturing the scope, repository and
 * Compose states that loadList reads and writes.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

/** Reloads the inspection list. */
internal class ReloadListAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val items: MutableState<List<OperationInspectionItemDto>>,
) : () -> Unit {
    override fun invoke() {
        // Every call passes the same captured state holders, so repeated calls target one shared
        // screen state.
        loadList(scope, repository, loading, errorMessage, items)
    }
}
