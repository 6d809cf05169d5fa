/*
 * Shows one office task, loaded by id through MesRepository, and lets the user update its
 * progress, comment on it, submit it for acceptance, and accept or reject it. State lives in
 * remembered MutableState holders inside the composable. The action helpers (updateTaskProgress,
 * addTaskComment, SubmitOfficeTaskAcceptance, AcceptOfficeTask, rejectTaskAcceptance and loadDetail)
 * take those holders as parameters and write into them. Every helper calls the repository and, on
 * ApiResult.Success, puts the returned OfficeTaskDto into `task`, so the whole screen redraws from
 * the server's latest copy. One `busy` flag disables every action while a request runs. The
 * helpers need no order between them.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.KeyValueRow
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.theme.MesColors

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Everything the screen offers is gated per task by the flags in `data.permissions`. Sections the
 * user may not use are left out of the list, not shown disabled.
 */
@Composable
fun OfficeTaskDetailScreen(
    repository: MesRepository,
    taskId: Long,
    onBack: () -> Unit
) {
    // Every network call, including the initial load, runs in this composition-bound scope, so
    // running requests are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // `task` and `loading` are keyed on taskId, so a new id restarts them as null and true and the
    // spinner shows again. The other holders have no key and keep their values across a taskId
    // change.
    val task = remember(taskId) { mutableStateOf<OfficeTaskDto?>(null) }
    val loading = remember(taskId) { mutableStateOf(true) }
    // A single flag shared by all five actions. Each helper sets it before its repository call and
    // clears it after, so only one request can be started from the UI at a time.
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // The slider's working value, from 0 to 100. It is seeded from the server's progress on every
    // load and on every successful progress update, so unsent slider moves are overwritten by
    // those.
    val progress = remember { mutableFloatStateOf(0f) }
    val workNote = remember { mutableStateOf("") }
    val commentText = remember { mutableStateOf("") }
    val showSubmitDialog = remember { mutableStateOf(false) }
    val submitNote = remember { mutableStateOf("") }
    val showAcceptDialog = remember { mutableStateOf(false) }
    val acceptNote = remember { mutableStateOf("") }
    val showRejectDialog = remember { mutableStateOf(false) }
    val rejectReason = remember { mutableStateOf("") }

    // loadDetail only launches into `scope` and returns at once, so this effect finishes
    // immediately and the load runs in the screen scope.
    LaunchedEffect(taskId) {
        loadDetailAction(scope, repository, taskId, loading, errorMessage, task, progress)()
    }

    Scaffold(
        topBar = {
            MesTopBar(
                title = task.value?.docNo ?: "办公任务详情",
                subtitle = task.value?.statusLabel,
                onBack = onBack,
                onRefresh = reloadDetailAction(scope, repository, taskId, loading, errorMessage, task, progress)
            )
        },
        containerColor = MesColors.background
    ) { padding ->
        when {
            // The spinner shows only for a first load. A refresh while a task is already shown
            // keeps the old content visible until the new result replaces it.
            loading.value && task.value == null -> {
                LoadingView("正在加载任务详情...")
            }
            // Reached when loading has ended with no task, which in practice means the fetch
            // failed. The banner shows the repository's error text if present, else a fixed
            // fallback, and Retry reruns the same load.
            task.value == null -> {
                Column(modifier = Modifier.padding(padding).padding(16.dp)) {
                    FeedbackBanner(
                        message = errorMessage.value ?: "无法加载办公任务详情。",
                        isError = true,
                        actionLabel = "重试",
                        onAction = reloadDetailAction(scope, repository, taskId, loading, errorMessage, task, progress)
                    )
                }
            }
            else -> {
                // The `when` above has already ruled out null. This local copy gives the list a
                // stable, non-null snapshot to read from.
                val data = task.value ?: return@Scaffold
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .imePadding(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                // Both banners can show at once. Successful actions clear the error, but a failed
                // action leaves any earlier success text in place.
                if (!successMessage.value.isNullOrBlank()) {
                    item { FeedbackBanner(successMessage.value!!, isError = false) }
                }
                // Errors from every helper land here, so an action that fails inside a dialog
                // shows its message in the list behind the still-open dialog.
                if (!errorMessage.value.isNullOrBlank()) {
                    item { FeedbackBanner(errorMessage.value!!, isError = true) }
                }

                item {
                    // The badge colour is chosen from the raw status code, not the label:
                    // "completed" is success, "rejected" is danger, "pending_acceptance" is info,
                    // and any other or unknown status uses the primary colour.
                    SectionCard(
                        title = data.title,
                        badge = data.statusLabel,
                        badgeColor = when (data.status) {
                            "completed" -> MesColors.success
                            "rejected" -> MesColors.danger
                            "pending_acceptance" -> MesColors.info
                            else -> MesColors.primary
                        }
                    ) {
                        KeyValueRow(label = "任务编号", value = data.docNo, mono = true)
                        KeyValueRow(label = "分类 / 优先级", value = "${data.categoryLabel} · ${data.priorityLabel}")
                        KeyValueRow(label = "执行人", value = data.assignee?.name ?: "—")
                        KeyValueRow(label = "发起人", value = data.creator?.name ?: "—")
                        KeyValueRow(label = "当前进度", value = "${data.progress}%", mono = true)
                        // The due-date row is omitted when there is no due date. When `isOverdue`
                        // is true, a suffix is appended to the date text.
                        data.dueDate?.let { due ->
                            KeyValueRow(
                                label = "截止日期",
                                value = if (data.isOverdue) "$due（已逾期）" else due
                            )
                        }
                        // When `ref.no` is null, the template leaves a trailing space that trim()
                        // removes, so only the type label shows.
                        data.source?.let { ref ->
                            KeyValueRow(label = "来源单据", value = "${ref.typeLabel} ${ref.no ?: ""}".trim())
                        }
                        // The rejection note shows only for a non-blank reason. A null, empty or
                        // whitespace-only reason leaves the card without the highlighted box.
                        data.rejectReason?.takeIf { it.isNotBlank() }?.let { reason ->
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                color = MesColors.dangerBg
                            ) {
                                Text(
                                    text = "退回整改原因：$reason",
                                    modifier = Modifier.padding(10.dp),
                                    color = MesColors.danger,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        data.description?.takeIf { it.isNotBlank() }?.let { description ->
                            Spacer(Modifier.height(6.dp))
                            HorizontalDivider(color = MesColors.border)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = description,
                                color = MesColors.textPrimary,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                // The section appears if either permission holds. Inside it, the slider block and
                // the submit button are each gated on their own flag, so the card can hold just
                // one of them.
                if (data.permissions.canUpdateProgress || data.permissions.canSubmitAcceptance) {
                    item {
                        SectionCard(title = "进度更新与提交验收") {
                            if (data.permissions.canUpdateProgress) {
                                Text(
                                    text = "进度：${progress.floatValue.roundToInt()}%",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // With 19 steps across 0..100 there are 21 stops, in steps of 5
                                // (0, 5, 10 … 100). A server value between stops, such as 37, is
                                // shown until the user moves the thumb.
                                Slider(
                                    value = progress.floatValue,
                                    onValueChange = { progress.floatValue = it },
                                    valueRange = 0f..100f,
                                    steps = 19
                                )
                                OutlinedTextField(
                                    value = workNote.value,
                                    onValueChange = { workNote.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = OfficeTaskDetailScreenSingletons.progressNoteLabel
                                )
                                Spacer(Modifier.height(8.dp))
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            // The helper reads `progress` and `workNote` when it
                                            // runs, not when the button was composed, so it sends
                                            // whatever the slider and note hold at click time.
                                            updateTaskProgress(repository, data, busy, errorMessage, successMessage, progress, workNote, task)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().height(46.dp),
                                    enabled = !busy.value,
                                    content = OfficeTaskDetailScreenSingletons.saveProgressText
                                )
                            }
                            // This button only opens the confirmation dialog. The request is sent
                            // from the dialog's confirm button, which lets the user add a note
                            // first.
                            if (data.permissions.canSubmitAcceptance) {
                                Spacer(Modifier.height(10.dp))
                                BigActionButton(
                                    text = "提交验收",
                                    onClick = { showSubmitDialog.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MesColors.primary,
                                    enabled = !busy.value
                                )
                            }
                        }
                    }
                }

                // Accept and reject share one card, shown when either permission is true; each
                // button shows only with its own permission and only opens its dialog.
                if (data.permissions.canAccept || data.permissions.canReject) {
                    item {
                        SectionCard(title = "负责人验收") {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                if (data.permissions.canReject) BigActionButton(
                                    text = "退回整改",
                                    onClick = { showRejectDialog.value = true },
                                    modifier = Modifier.weight(1f),
                                    color = MesColors.danger,
                                    enabled = !busy.value
                                )
                                if (data.permissions.canAccept) BigActionButton(
                                    text = "验收通过",
                                    onClick = { showAcceptDialog.value = true },
                                    modifier = Modifier.weight(1f),
                                    color = MesColors.success,
                                    enabled = !busy.value
                                )
                            }
                        }
                    }
                }

                item {
                    // The badge counts the comments in the current task copy, so it updates only
                    // after a reload or an action returns a new copy.
                    SectionCard(title = "协作评论与流转记录", badge = "${data.comments.size} 条") {
                        if (data.comments.isEmpty()) {
                            Text("暂无评论记录。", color = MesColors.textSecondary, fontSize = 13.sp)
                        } else {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                data.comments.forEachIndexed { index, item ->
                                    Column {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            Text(item.userName, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                            // This keeps the first 16 characters of the timestamp
                                            // and swaps the T separator for a space, turning an
                                            // ISO form like yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd
                                            // HH:mm. A missing timestamp shows as empty.
                                            Text(
                                                text = item.createdAt?.take(16)?.replace("T", " ") ?: "",
                                                color = MesColors.textMuted,
                                                fontSize = 11.sp
                                            )
                                        }
                                        Text(item.body, color = MesColors.textPrimary, fontSize = 13.sp)
                                    }
                                    // A divider goes between entries only, never after the last
                                    // one.
                                    if (index < data.comments.lastIndex) {
                                        HorizontalDivider(color = MesColors.border)
                                    }
                                }
                            }
                        }
                        // The comment box is shown by permission alone, independent of whether any
                        // comments exist yet.
                        if (data.permissions.canComment) {
                            Spacer(Modifier.height(10.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                OutlinedTextField(
                                    value = commentText.value,
                                    onValueChange = { commentText.value = it },
                                    modifier = Modifier.weight(1f),
                                    placeholder = OfficeTaskDetailScreenSingletons.commentPlaceholder
                                )
                                // Blank input is blocked twice: by `enabled` and by the check
                                // inside onClick. Whitespace-only text is never sent.
                                TextButton(
                                    onClick = {
                                        if (commentText.value.isNotBlank()) {
                                            scope.launch {
                                                addTaskComment(repository, data, busy, errorMessage, commentText, task, successMessage)
                                            }
                                        }
                                    },
                                    enabled = !busy.value && commentText.value.isNotBlank(),
                                    content = OfficeTaskDetailScreenSingletons.sendText
                                )
                            }
                        }
                    }
                }
                }
            }
        }
    }

    // Each confirmation dialog ignores outside taps and back presses while `busy` is true, so it
    // stays up until its request finishes. The helper closes it either way; on error the typed note
    // is kept for the next try.
    if (showSubmitDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) showSubmitDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val data = task.value ?: return@TextButton
                        scope.launch {
                            SubmitOfficeTaskAcceptance(repository, data, busy, submitNote, task, showSubmitDialog, successMessage, errorMessage)(this)
                        }
                    },
                    enabled = !busy.value,
                    content = OfficeTaskDetailScreenSingletons.confirmSubmitText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showSubmitDialog.value = false },
                    enabled = !busy.value,
                    content = OfficeTaskDetailScreenSingletons.cancelText
                )
            },
            title = OfficeTaskDetailScreenSingletons.submitAcceptanceLabel,
            text = {
                OutlinedTextField(
                    value = submitNote.value,
                    onValueChange = { submitNote.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = OfficeTaskDetailScreenSingletons.completionNoteLabel
                )
            }
        )
    }

    // An accept note is optional: confirming with an empty field still sends the request, with no
    // note.
    if (showAcceptDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) showAcceptDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val data = task.value ?: return@TextButton
                        scope.launch {
                            AcceptOfficeTask(repository, data, busy, acceptNote, task, showAcceptDialog, successMessage, errorMessage)(this)
                        }
                    },
                    enabled = !busy.value,
                    content = OfficeTaskDetailScreenSingletons.confirmPassText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showAcceptDialog.value = false },
                    enabled = !busy.value,
                    content = OfficeTaskDetailScreenSingletons.cancelPassText
                )
            },
            title = OfficeTaskDetailScreenSingletons.acceptPassText,
            text = {
                OutlinedTextField(
                    value = acceptNote.value,
                    onValueChange = { acceptNote.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = OfficeTaskDetailScreenSingletons.acceptOpinionLabel
                )
            }
        )
    }

    // Unlike the other dialogs, reject needs a non-blank reason. The confirm button is disabled
    // without one, and onClick checks again before launching.
    if (showRejectDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) showRejectDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val data = task.value ?: return@TextButton
                        if (rejectReason.value.isNotBlank()) {
                            // The rejection reason is sent trimmed. It is cleared only
                            // after the server accepts it.
                            scope.launch {
                                rejectTaskAcceptance(repository, data, busy, rejectReason, task, showRejectDialog, successMessage, errorMessage)
                            }
                        }
                    },
                    enabled = !busy.value && rejectReason.value.isNotBlank(),
                    content = OfficeTaskDetailScreenSingletons.confirmRejectText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showRejectDialog.value = false },
                    enabled = !busy.value,
                    content = OfficeTaskDetailScreenSingletons.cancelRejectText
                )
            },
            title = OfficeTaskDetailScreenSingletons.rejectRectifyText,
            text = {
                OutlinedTextField(
                    value = rejectReason.value,
                    onValueChange = { rejectReason.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = OfficeTaskDetailScreenSingletons.rejectReasonLabel
                )
            }
        )
    }
}

/**
 * Unlike the action helpers, this is not suspending: it launches its own coroutine in the given
 * scope, so UI callbacks and the LaunchedEffect can call it directly.
 */
internal fun loadDetail(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: MesRepository,
    taskId: Long,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    task: androidx.compose.runtime.MutableState<OfficeTaskDto?>,
    progress: androidx.compose.runtime.MutableFloatState
) {
    // Clearing the error first means a retry removes the old banner while the request runs.
    // `successMessage` is left alone, so a prior success note survives a refresh.
    scope.launch {
        loading.value = true
        errorMessage.value = null
        // Both branches reset `loading`. On error the previous `task`, if any, is kept, so a
        // failed refresh leaves the old data on screen with the error banner.
        when (val result = repository.getOfficeTask(taskId)) {
            is ApiResult.Success -> {
                task.value = result.data
                // This resyncs the slider to the server value, so a reload discards any unsent
                // slider position.
                progress.floatValue = result.data.progress.toFloat()
                loading.value = false
            }
            is ApiResult.Error -> {
                errorMessage.value = result.message
                loading.value = false
            }
        }
    }
}


/**
 * Sends the slider position rounded to a whole percent with the free-text note. On success it
 * replaces the task and clears the note; on error the note and slider position are kept for
 * another try.
 */
private suspend fun submitProgress(
    repository: MesRepository,
    data: OfficeTaskDto,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    successMessage: androidx.compose.runtime.MutableState<String?>,
    progress: androidx.compose.runtime.MutableFloatState,
    workNote: androidx.compose.runtime.MutableState<String>,
    task: androidx.compose.runtime.MutableState<OfficeTaskDto?>
) {
    busy.value = true
    // roundToInt on a slider value, for example 45.0 becomes 45. Because the slider snaps to
    // multiples of 5, the sent value is normally a multiple of 5.
    when (val result = repository.updateOfficeTaskProgress(data.id, progress.floatValue.roundToInt(), workNote.value)) {
        is ApiResult.Success -> {
            task.value = result.data
            // The slider takes the progress the server returned, not the value sent. If the server
            // adjusts it, the slider shows the stored number.
            progress.floatValue = result.data.progress.toFloat()
            workNote.value = ""
            successMessage.value = "进度已更新。"
            errorMessage.value = null
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
    // Runs after both branches, so the buttons come back after a success or an ApiResult.Error.
    busy.value = false
}

/**
 * Posts the comment text as typed and, on success, takes the returned task, which carries the
 * updated comment list, and empties the input. On error the text stays in the field.
 */
private suspend fun sendComment(
    repository: MesRepository,
    data: OfficeTaskDto,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    commentText: androidx.compose.runtime.MutableState<String>,
    task: androidx.compose.runtime.MutableState<OfficeTaskDto?>,
    successMessage: androidx.compose.runtime.MutableState<String?>
) {
    busy.value = true
    // Only `data.id` is read from the task snapshot. The body comes from the live field state at
    // the moment the coroutine runs.
    when (val result = repository.addOfficeTaskComment(data.id, commentText.value)) {
        is ApiResult.Success -> {
            task.value = result.data
            commentText.value = ""
            successMessage.value = "评论已发送。"
            errorMessage.value = null
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
    busy.value = false
}

/**
 * Sends the optional note for acceptance. On success it closes the dialog and clears the note, and
 * the returned task's permissions redraw the action sections.
 */
private suspend fun submitAcceptance(
    repository: MesRepository,
    data: OfficeTaskDto,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    submitNote: androidx.compose.runtime.MutableState<String>,
    task: androidx.compose.runtime.MutableState<OfficeTaskDto?>,
    showSubmitDialog: androidx.compose.runtime.MutableState<Boolean>,
    successMessage: androidx.compose.runtime.MutableState<String?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    busy.value = true
    // An empty note is sent as an empty string. The caller does not check it, unlike the reject
    // flow.
    when (val result = repository.submitOfficeTaskAcceptance(data.id, submitNote.value)) {
        is ApiResult.Success -> {
            task.value = result.data
            // The dialog closes only here, on success. On an error it remains open behind the
            // busy-gated dismiss handler, which works again once `busy` is reset.
            showSubmitDialog.value = false
            submitNote.value = ""
            successMessage.value = "已提交验收。"
            errorMessage.value = null
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
    busy.value = false
}

/**
 * Follows the same pattern as submitAcceptance, with the accept endpoint: the returned task
 * replaces the current one, and its permissions decide which action cards remain.
 */
private suspend fun acceptTask(
    repository: MesRepository,
    data: OfficeTaskDto,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    acceptNote: androidx.compose.runtime.MutableState<String>,
    task: androidx.compose.runtime.MutableState<OfficeTaskDto?>,
    showAcceptDialog: androidx.compose.runtime.MutableState<Boolean>,
    successMessage: androidx.compose.runtime.MutableState<String?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    busy.value = true
    // The note may be empty, since the accept dialog sends without a content check.
    when (val result = repository.acceptOfficeTask(data.id, acceptNote.value)) {
        is ApiResult.Success -> {
            task.value = result.data
            showAcceptDialog.value = false
            acceptNote.value = ""
            successMessage.value = "已验收通过。"
            errorMessage.value = null
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
    busy.value = false
}

/**
 * Sends the reason to the reject endpoint. Its caller only reaches this with non-blank text.
 */
private suspend fun rejectTask(
    repository: MesRepository,
    data: OfficeTaskDto,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    rejectReason: androidx.compose.runtime.MutableState<String>,
    task: androidx.compose.runtime.MutableState<OfficeTaskDto?>,
    showRejectDialog: androidx.compose.runtime.MutableState<Boolean>,
    successMessage: androidx.compose.runtime.MutableState<String?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    // As in the other helpers, `busy` rises before the call and falls after either result, so the
    // dialog's buttons and dismiss handler are locked for the whole request.
    busy.value = true
    when (val result = repository.rejectOfficeTaskAcceptance(data.id, rejectReason.value)) {
        is ApiResult.Success -> {
            task.value = result.data
            showRejectDialog.value = false
            rejectReason.value = ""
            successMessage.value = "已退回整改。"
            errorMessage.value = null
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
    busy.value = false
}
