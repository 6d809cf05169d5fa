/*
 * Shows one approval request, lets the user approve or reject it while it is pending, and shows
 * the stored record again after either action. All screen state lives in remembered Compose state
 * inside ApprovalDetailScreen. Loading goes through reload, and both actions go through apply. The
 * loading flag serves three purposes: it drives the pull-to-refresh indicator, it blocks a second
 * action while one is running, and it disables the dialog buttons. The private extension functions
 * at the end turn the raw type, status and timestamp strings into display text.
 */
package com.lorvetro.mobile.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.ApprovalActionDto
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApprovalDetailScreen(repository: MesRepository, approvalId: Long, onBack: () -> Unit) {
    // Scope for the refresh gesture and for apply; its coroutines are cancelled when the
    // composable leaves the composition.
    val scope = rememberCoroutineScope()
    var approval by remember { mutableStateOf<ApprovalDto?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reason by remember { mutableStateOf("") }
    var mfgProcess by remember { mutableStateOf("") }
    // Initial die status sent with an approval. It is also the preselected option in the status
    // menu of the approval dialog.
    var dieStatus by remember { mutableStateOf("가동") }
    var showApprove by remember { mutableStateOf(false) }
    var showReject by remember { mutableStateOf(false) }
    var candidates by remember { mutableStateOf<List<TransferCandidateDto>>(emptyList()) }
    var selectedCandidateId by remember { mutableStateOf<Long?>(null) }
    var targetLocation by remember { mutableStateOf("") }

    // Fetches the approval first and then its transfer candidates, in one runCatching. If the
    // first call throws, candidates keep their old value and error gets the exception message.
    // loading is cleared on both paths.
    suspend fun reload(showLoading: Boolean = true) {
        if (showLoading) loading = true
        runCatching {
            approval = repository.approvalController().approval(approvalId)
            candidates = repository.approvalController().transferCandidates(approvalId)
        }.onFailure { error = it.message ?: "결재를 불러오지 못했습니다." }
        loading = false
    }

    // Runs either action for the loaded approval. It returns early when no approval is loaded or a
    // request is already running, so repeated taps cannot send two actions.
    fun apply(action: String, rejectReason: String) {
        val target = approval ?: return
        if (loading) return
        scope.launch {
            loading = true
            error = null
            runCatching {
                if (action == "approve") {
                    // The approve body carries the selected candidate, the trimmed process and
                    // location, and the chosen die status. For approvals that are not
                    // DIE_TRANSFER, the process and status are still sent, holding their current
                    // or default values.
                    repository.approvalController().approve(target.id, ApprovalActionDto(
                        candidateId = selectedCandidateId,
                        mfgProcess = mfgProcess.trim(),
                        status = dieStatus,
                        targetLocation = targetLocation.trim()
                    ))
                } else {
                    // Reject sends only the reason, trimmed and cut to 500 characters, the same
                    // limit the text field enforces.
                    repository.approvalController().reject(target.id, ApprovalActionDto(
                        reason = rejectReason.trim().take(500)
                    ))
                }
                // Re-reading the approval brings in its new status. Once the status is no longer
                // PENDING, the approve and reject buttons disappear. Candidates are not reloaded
                // here.
                approval = repository.approvalController().approval(target.id)
            }.onFailure { error = it.message ?: "결재 처리에 실패했습니다." }
            loading = false
        }
    }

    // Approval needs a chosen transfer candidate and a target location.
    fun approve() {
        // This guard matches the enabled condition of the dialog's confirm button. Even if the
        // button is bypassed, nothing is sent without a candidate and a non-blank location.
        if (selectedCandidateId == null || targetLocation.isBlank()) return
        showApprove = false
        apply("approve", "")
    }

    BackHandler(onBack = onBack)
    // Keyed on approvalId, so a new id triggers a fresh load. Recomposition alone does not.
    LaunchedEffect(approvalId) { reload() }

    // Copying the delegated property into a local value lets the null checks below smart-cast it.
    val current = approval
    MobileScaffold(
        title = "결재 상세",
        subtitle = current?.typeLabel().orEmpty(),
        navigationIcon = { IconButton(onBack) { MobileIcon(MobileIconName.Back, "뒤로", Modifier.size(26.dp)) } }
    ) { padding ->
        PullToRefreshBox(loading, { scope.launch { runCatching { reload(false) } } }, Modifier.padding(padding).fillMaxSize()) {
            MobileListGroup(Modifier.padding(16.dp).fillMaxSize()) {
                Column(Modifier.padding(16.dp)) {
                    if (current != null) AssistiveTag(current.statusLabel())
                    StatusMessages(error = error, closeIcon = { MobileIcon(MobileIconName.Close, "오류 닫기", Modifier.size(18.dp)) }, onCloseError = { error = null })
                    if (current != null) {
                        // A null resolvedAt skips formatted. orEmpty then gives an empty string,
                        // and ifEmpty shows "-". createdAt goes through formatted, so a null value
                        // there also shows "-".
                        listOf("요청자" to current.requester, "사업장" to current.site, "유형" to current.typeLabel(), "요청시간" to current.createdAt.formatted(), "결재시간" to current.resolvedAt?.formatted().orEmpty().ifEmpty { "-" }).forEach { (label, value) ->
                            Row(Modifier.padding(vertical = 7.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(label, Modifier.weight(0.9f), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold); Text(value, Modifier.weight(1.4f), style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                            }
                            HorizontalDivider()
                        }
                        Spacer(Modifier.height(10.dp)); Text(current.payload, style = MaterialTheme.typography.bodySmall)
                        // The action buttons show only for the literal status PENDING. Approved,
                        // rejected or unknown statuses are view-only.
                        if (current.status == "PENDING") {
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                MobileButton(onClick = { showReject = true }, modifier = Modifier.weight(1f)) { Text("반려") }
                                MobileButton(onClick = { showApprove = true }, modifier = Modifier.weight(1f)) { Text("승인") }
                            }
                        }
                    }
                }
            }
        }
    }

    // Input is capped at 500 characters as it is typed. The counter shows the trimmed length, and
    // confirm is enabled only when the trimmed reason is not blank and nothing is loading.
    if (showReject) AlertDialog({ showReject = false }, title = { Text("결재 반려") }, text = { MobileTextField(reason, { reason = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("반려 사유") }, supportingText = { Text("${reason.trim().length}/500") }) }, confirmButton = { TextButton({ showReject = false; apply("reject", reason.trim()) }, enabled = reason.trim().isNotBlank() && !loading) { Text("반려") } }, dismissButton = { TextButton({ showReject = false }) { Text("취소") } })
    if (showApprove && current != null) AlertDialog({ showApprove = false }, title = { Text(if (current.type() == ApprovalType.DIE_TRANSFER) "금형 이동 승인" else "결재 승인") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("이 결재를 승인하면 MES 업무 데이터가 자동 반영됩니다.")
            // The process picker and the status menu appear only for DIE_TRANSFER. The candidate
            // list and the location field are shown for every type.
            if (current.type() == ApprovalType.DIE_TRANSFER) {
                MfgProcessPicker(stagesForSite(current.site).orEmpty(), mfgProcess) { mfgProcess = it }
                MobileSelectMenu(selectedText = dieStatus, onSelectedTextChange = { dieStatus = it }, options = listOf("가동","정지","조립","검수","보관","에러","수리"), modifier = Modifier.fillMaxWidth(), label = { Text("금형 상태") })
            }
            candidates.forEach { candidate ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selectedCandidateId == candidate.id, { selectedCandidateId = candidate.id })
                    // A candidate with no current location shows placeholder text instead of null.
                    Text("${candidate.code} / 현재 ${candidate.currentLocation ?: "위치 없음"}", modifier = Modifier.weight(1f))
                }
            }
            MobileTextField(targetLocation, { targetLocation = it }, Modifier.fillMaxWidth(), label = { Text("이동 위치") })
        }
    }, confirmButton = { TextButton(::approve, enabled = !loading && selectedCandidateId != null && targetLocation.isNotBlank()) { Text("승인") } }, dismissButton = { TextButton({ showApprove = false }, enabled = !loading) { Text("취소") } })
}

/**
 * valueOf throws for a string that is not an ApprovalType constant. runCatching turns that into
 * null, so unknown types do not crash rendering.
 */
private fun ApprovalDto.type(): ApprovalType? = runCatching { ApprovalType.valueOf(type) }.getOrNull()
/**
 * Every type other than DIE_TRANSFER, including an unknown or null one, is labelled BOM.
 */
private fun ApprovalDto.typeLabel(): String = when (type()) {
    ApprovalType.DIE_TRANSFER -> "금형 이동"
    else -> "BOM"
}
/**
 * Known statuses map to fixed labels. Any other status is shown as it is, and a blank one gets a
 * fallback label.
 */
private fun ApprovalDto.statusLabel(): String = when (status) { "PENDING" -> "대기"; "APPROVED" -> "승인"; "REJECTED" -> "반려"; else -> status.ifBlank { "알 수 없음" } }
/**
 * Every "T" is replaced by a space, so "aTb" becomes "a b". A null receiver gives "-".
 */
private fun String?.formatted(): String = (this ?: "-").replace("T", " ")
