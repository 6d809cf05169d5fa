/*
 * Renders one expense claim as a card showing the document number with a status pill, the title,
 * the two amounts and, only when the claim allows it, an approve button. The button's handler is a
 * BusinessHubApproveClick kept with remember across recompositions. When clicked, it launches the
 * approval in scope and then reloads the current list through the MutableState holders passed into
 * this class. Those holders are shared with the rest of the screen, so the success text, error
 * text, loading flag and lists written by the approval show up wherever the screen reads them.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class BusinessHubClaimCard(
    private val claim: ExpenseClaimDto,
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val currentKey: String,
    private val successMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val expenses: MutableState<List<ExpenseClaimDto>>,
    private val pos: MutableState<List<PurchaseOrderSummaryDto>>,
    private val sos: MutableState<List<SalesOrderSummaryDto>>,
    private val directory: MutableState<List<OfficeDirectoryItemDto>>,
    private val knowledge: MutableState<List<OfficeKnowledgeItemDto>>,
    private val loadJob: MutableState<Job?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp)
            ,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // SpaceBetween puts the document number at the left edge and the status pill at the
            // right. Top alignment lines their tops up when the two differ in height.
            Row(
                modifier = Modifier.fillMaxWidth()
                ,
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = claim.docNo,
                    color = MesColors.primary,
                    fontWeight = FontWeight.Bold
                )
                // The pill always uses the info colours, whatever status label the claim carries.
                StatusPill(
                    text = claim.statusLabel,
                    color = MesColors.info,
                    background = MesColors.infoBg
                )
            }
            Text(
                text = claim.title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Both amounts go in through string templates, so they appear exactly as their
            // toString gives them, with no rounding or digit grouping applied here.
            Text(
                text = "总金额 ¥${claim.totalAmount} · 净付 ¥${claim.netPayableAmount}",
                color = MesColors.textSecondary,
                fontSize = 13.sp
            )
            // When canApprove is false, the button is left out of the layout entirely rather than
            // shown disabled.
            if (claim.canApprove) {
                // A new handler is built only when scope, repository, claim or currentKey changes.
                // The MutableState holders are not keys, so a kept handler goes on writing to the
                // holders it captured first, even if different ones are passed in on a later
                // recomposition.
                val onClick = remember(scope, repository, claim, currentKey) {
                    BusinessHubApproveClick(
                        scope = scope,
                        repository = repository,
                        claim = claim,
                        successMessage = successMessage,
                        currentKey = currentKey,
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
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "审批通过", fontSize = 13.sp)
                }
            }
        }
    }
}
