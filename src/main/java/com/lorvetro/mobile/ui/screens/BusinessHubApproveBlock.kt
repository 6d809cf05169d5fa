/*
 * Approves one expense claim through the repository and turns the outcome into screen state. On
 * success it stores the server message in successMessage, or a fixed fallback text when that
 * message is null, and then calls loadCurrent with the same scope, key and state holders so the
 * current list is reloaded. On failure only errorMessage changes.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class BusinessHubApproveBlock(
    private val repository: MesRepository,
    private val claim: ExpenseClaimDto,
    private val successMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val currentKey: String,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val expenses: MutableState<List<ExpenseClaimDto>>,
    private val pos: MutableState<List<PurchaseOrderSummaryDto>>,
    private val sos: MutableState<List<SalesOrderSummaryDto>>,
    private val directory: MutableState<List<OfficeDirectoryItemDto>>,
    private val knowledge: MutableState<List<OfficeKnowledgeItemDto>>,
    private val loadJob: MutableState<Job?>
) {
    suspend fun invoke() {
        // This call suspends, so invoke has to run inside a coroutine; claim.id is the only value
        // taken from the claim.
        val result = repository.approveExpenseClaim(claim.id)
        // On Error, successMessage keeps whatever text it held before, and loadCurrent is not
        // called.
        when (result) {
            is ApiResult.Success -> {
                // The fallback text is used only when the Success carries a null message; an empty
                // message is stored as it is.
                successMessage.value = result.message ?: "已审批通过。"
                // Refresh the current list after approval
                loadCurrent(
                    scope = scope,
                    currentKey = currentKey,
                    repository = repository,
                    loading = loading,
                    errorMessage = errorMessage,
                    expenses = expenses,
                    pos = pos,
                    sos = sos,
                    directory = directory,
                    knowledge = knowledge,
                    loadJob = loadJob
                )
            }
            is ApiResult.Error -> errorMessage.value = result.message
        }
    }
}
