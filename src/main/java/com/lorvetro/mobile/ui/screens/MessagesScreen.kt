/*
 * Lists the signed-in user's messages, all of them or the unread ones, one page from the
 * repository. The list state lives in remembered holders that messagesScreenLoad and three actions
 * write: MessagesScreenLoadAction reloads (on a filter change, refresh and retry),
 * messagesScreenMarkAllRead marks everything read and reloads, and each row's
 * MessagesScreenOpenAction marks its message read and opens the message's route.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The load action is created once and shared by the filter effect, the top bar's refresh and the
 * error banner's retry. Each row gets its own open action through MessageItemContent.
 */
@Composable
fun MessagesScreen(
    repository: MesRepository,
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // This starts as true, so the first frame shows LoadingView instead of an empty-state card
    // before the first load has begun.
    val loading = remember { mutableStateOf(true) }
    // "" means no banner.
    val errorMessage = remember { mutableStateOf("") }
    // messagesScreenLoad never clears this, so a success banner stays through later reloads.
    val successMessage = remember { mutableStateOf("") }
    // "all" or "unread", sent to the server as is.
    val filter = remember { mutableStateOf("all") }
    val messages = remember { mutableStateOf<List<MobileMessageDto>>(emptyList()) }
    // This is remembered without keys, so one instance keeps the first scope and repository for
    // the screen's lifetime.
    val load = remember { MessagesScreenLoadAction(scope, repository, loading, errorMessage, filter, messages) }

    // This runs at first composition and again only when the filter value actually changes.
    // Tapping the tab that is already selected does not reload.
    LaunchedEffect(filter.value) { load() }

    Scaffold(
        topBar = { MesTopBar(title = "消息中心", subtitle = "点击消息查看并标记已读", onBack = onBack, onRefresh = load) },
        containerColor = MesColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any filter other than "unread" selects tab 0.
            TabRow(selectedTabIndex = if (filter.value == "unread") 1 else 0, containerColor = MesColors.surface, contentColor = MesColors.primary) {
                // The first string of each pair is the value written to filter and sent to the
                // server. The second is the tab label.
                listOf("all" to "全部", "unread" to "未读").forEach { (value, label) ->
                    Tab(
                        selected = filter.value == value,
                        onClick = { filter.value = value },
                        text = { Text(label, fontWeight = FontWeight.SemiBold) }
                    )
                }
            }
            val list = messages.value
            when {
                // The full-screen spinner appears only when nothing is listed yet. Switching from
                // "all" with 10 rows to "unread" keeps those 10 rows visible until the reply
                // replaces them.
                loading.value && list.isEmpty() -> LoadingView("正在加载消息...")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (errorMessage.value.isNotBlank()) {
                        // The retry button calls the same load action as refresh.
                        item { FeedbackBanner(message = errorMessage.value, isError = true, actionLabel = "重试", onAction = load) }
                    }
                    if (successMessage.value.isNotBlank()) {
                        item { FeedbackBanner(message = successMessage.value, isSuccess = true) }
                    }
                    // Shown while any listed message is unread.
                    if (list.any { !it.isRead }) {
                        item {
                            // The scope itself is also passed in, alongside the state holders.
                            TextButton(
                                onClick = { scope.launch { messagesScreenMarkAllRead(repository, successMessage, scope, loading, errorMessage, filter, messages) } },
                                enabled = !loading.value
                            ) { Text("全部已读", fontWeight = FontWeight.Bold) }
                        }
                    }
                    // This needs loading to be false so the empty card does not flash during a
                    // load. Its text depends on the current filter.
                    if (list.isEmpty() && !loading.value) {
                        item { EmptyStateCard(title = "暂无消息", message = if (filter.value == "unread") "没有未读消息。" else "审批、任务与公告的通知会出现在这里。") }
                    }
                    // Keys are message ids, so LazyColumn requires them to be unique within the
                    // page. The content type is null for every row through
                    // MessagesItemsNoContentType.
                    items(list.size, key = MessagesItemsKey({ (it as MobileMessageDto).id }, list), contentType = AnnouncementsAndMessagesItemsContentType(MessagesItemsNoContentType, list)) {
                        // A fresh MessageItemContent is built for each row on each recomposition
                        // and then invoked with the item scope and index.
                        MessageItemContent(list, scope, repository, onOpenRoute)(this, it)
                    }
                }
            }
        }
    }
}

/**
 * Launches a load of page 1 for the current filter. On failure the old list stays under the error
 * banner.
 */
internal fun messagesScreenLoad(
    scope: CoroutineScope,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    filter: MutableState<String>,
    messages: MutableState<List<MobileMessageDto>>
) {
    // Nothing here cancels an earlier load, so the last reply to arrive sets the list.
    scope.launch {
        loading.value = true
        // Clearing the error before the request hides the old banner during the reload.
        errorMessage.value = ""
        // The filter is read when the coroutine runs, not when the load was requested. On error,
        // messages keeps the previous list.
        when (val result = repository.listMessages(filter.value)) {
            is ApiResult.Success -> messages.value = result.data
            is ApiResult.Error -> errorMessage.value = result.message
        }
        // This is reached after both outcomes, so the spinner or empty card can update once the
        // reply is handled.
        loading.value = false
    }
}
