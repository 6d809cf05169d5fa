/*
 * Lists the operations whose reported quantity awaits a process inspection, from MesRepository,
 * and lets the inspector record a result for one of them in a dialog: the quantity released as
 * qualified, returned for rework and judged scrap, with an optional note. Submitting releases the
 * quantity on the server and reloads the list, so a fully inspected operation leaves it. All state
 * lives in remembered MutableState holders shared with the card, form and submit functions.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The composable owns every piece of screen state itself; nothing is hoisted to the caller. The
 * dialog block at the end sits outside the Scaffold, so it draws over the list whenever activeOp
 * holds an operation.
 */
@Composable
fun OperationInspectionsScreen(
    repository: MesRepository,
    onBack: () -> Unit
) {
    // Scope tied to this composition. Loads and submits launched on it are cancelled when the
    // screen leaves composition, not when a click handler returns.
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<OperationInspectionItemDto>>(emptyList()) }
    // Starts true so the first frame shows the loader rather than the empty-state card.
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // Set while a submit is in flight. The dialog's buttons and its outside-tap dismissal all
    // check it.
    val busy = remember { mutableStateOf(false) }
    // Non-null means the record dialog is open for this operation.
    val activeOp = remember { mutableStateOf<OperationInspectionItemDto?>(null) }
    // These five form fields are only placeholders until a card click.
    // OperationInspectionCardClick overwrites all of them, including a new UUID in idempotencyKey,
    // before the dialog first appears.
    val acceptedQty = remember { mutableStateOf("") }
    val rejectedQty = remember { mutableStateOf("0") }
    val reworkQty = remember { mutableStateOf("0") }
    val remark = remember { mutableStateOf("") }
    val idempotencyKey = remember { mutableStateOf("") }

    // The Unit key runs this once per entry into composition. loadList launches its own coroutine
    // on scope and returns at once, so the load belongs to scope, not to this effect.
    LaunchedEffect(Unit) { loadList(scope, repository, loading, errorMessage, items) }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "工序检验放行",
                subtitle = "已报工待检数量",
                onBack = onBack,
                onRefresh = ReloadListAction(scope, repository, loading, errorMessage, items)
            )
        },
        containerColor = MesColors.background
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The full-screen loader appears only on the first load. A refresh with rows already
            // present leaves the list on screen: with 5 rows loaded, pressing refresh keeps all 5
            // visible while loading is true.
            if (loading.value && items.value.isEmpty()) {
                LoadingView(message = "正在加载待检工序...")
            } else {
                val listState = rememberBannerListState(successMessage.value, errorMessage.value)
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both banners can show at once, success first and error second, because
                    // neither message clears the other here.
                    successMessage.value?.let { item { FeedbackBanner(message = it, isSuccess = true) } }
                    errorMessage.value?.let {
                        item {
                            FeedbackBanner(
                                message = it,
                                isError = true,
                                actionLabel = "重试",
                                onAction = RetryReloadListAction(scope, repository, loading, errorMessage, items)
                            )
                        }
                    }
                    // The !loading check keeps the empty card from appearing during a reload.
                    // Because loadList keeps old rows on error, the card shows only after a
                    // successful load returns an empty list.
                    if (items.value.isEmpty() && !loading.value) item(content = OperationInspectionsScreenSingletons.emptyOperationsCard)
                    // Keys use id, so ids must be unique within the list; Compose rejects
                    // duplicate keys in one LazyColumn. The key lambda reads items.value when it
                    // is called. A fresh OperationInspectionItemContent is built for each row on
                    // each composition.
                    items(items.value.size, key = { items.value[it].id }, contentType = OperationInspectionItemsNoContentType) { idx ->
                        OperationInspectionItemContent(items.value, activeOp, acceptedQty, rejectedQty, reworkQty, remark, idempotencyKey)(this, idx)
                    }
                    // A trailing spacer item gives the last card room below it.
                    item(content = OperationInspectionsScreenSingletons.spacerItem)
                }
            }
        }
    }

    // Capturing op here pins the dialog to the operation chosen at click time. Dismissal is
    // ignored while busy, so the dialog stays open until the submit finishes. A missing work order
    // gives an empty doc number, for example " · name".
    activeOp.value?.let { op ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) activeOp.value = null },
            title = { Text("${op.workOrder?.docNo.orEmpty()} · ${op.displayName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A missing work order leaves the unit blank, so awaiting "8" shows as "待检 8
                    // ".
                    Text("待检 ${op.awaitingInspectionQty} ${op.workOrder?.unitName.orEmpty()}", color = MesColors.primary, fontSize = 13.sp)
                    // The fields appear in the order accepted, rework, scrap, each bound directly
                    // to the holder that is passed on to the submit.
                    QtyField(acceptedQty, OperationInspectionsScreenSingletons.acceptedQtyLabel)
                    QtyField(reworkQty, OperationInspectionsScreenSingletons.reworkQtyLabel)
                    QtyField(rejectedQty, OperationInspectionsScreenSingletons.rejectedQtyLabel)
                    // The remark is left multi-line, unlike the single-line quantity fields.
                    OutlinedTextField(
                        value = remark.value,
                        onValueChange = { remark.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = OperationInspectionsScreenSingletons.remarkLabel
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Submit is launched on the screen scope rather than run in the click,
                            // and receives the same holders the dialog reads. Results therefore
                            // land in the state this screen observes. The button also stays
                            // disabled unless op.canRecord is true.
                            submitOperationInspection(
                                repository, op, busy, errorMessage, idempotencyKey, acceptedQty, rejectedQty,
                                reworkQty, remark, activeOp, successMessage, scope, loading, items,
                            )
                        }
                    },
                    enabled = !busy.value && op.canRecord,
                    content = OperationInspectionsScreenSingletons.submitButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { activeOp.value = null }, enabled = !busy.value, content = OperationInspectionsScreenSingletons.cancelButtonText)
            }
        )
    }
}

/**
 * A decimal keyboard type only picks the soft keyboard. Whatever text is entered is stored in the
 * state as typed.
 */
@Composable
private fun QtyField(value: MutableState<String>, label: @Composable () -> Unit) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = label,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}

/** Loads the operations awaiting inspection into items; on error the previous rows stay. */
internal fun loadList(
    scope: CoroutineScope,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    items: MutableState<List<OperationInspectionItemDto>>,
) {
    scope.launch {
        // Both flags are set inside the coroutine, so they change after loadList has already
        // returned.
        loading.value = true
        // Clearing the old error first makes its banner disappear while the reload runs.
        errorMessage.value = null
        // A success replaces the whole list. An error only sets the message and leaves the
        // previous rows on screen.
        when (val result = repository.listOperationInspections()) {
            is ApiResult.Success -> items.value = result.data
            is ApiResult.Error -> errorMessage.value = result.message
        }
        // Reached after either branch, so a failed load still ends the loading state.
        loading.value = false
    }
}

/** Switches to the given item and resets every form field including a fresh idempotency key. */
internal class OperationInspectionCardClick(
    private val op: OperationInspectionItemDto,
    private val activeOp: MutableState<OperationInspectionItemDto?>,
    private val acceptedQty: MutableState<String>,
    private val rejectedQty: MutableState<String>,
    private val reworkQty: MutableState<String>,
    private val remark: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A non-null activeOp is what opens the dialog in OperationInspectionsScreen.
        activeOp.value = op
        // Defaults to the whole awaiting quantity: awaiting "12" gives accepted "12", rejected
        // "0", rework "0".
        acceptedQty.value = op.awaitingInspectionQty
        rejectedQty.value = "0"
        reworkQty.value = "0"
        remark.value = ""
        // Each card click creates a new key. Repeated submits from one opening of the dialog reuse
        // it, while reopening the dialog starts a new one.
        idempotencyKey.value = UUID.randomUUID().toString()
    }
}
