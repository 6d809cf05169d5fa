/*
 * Loads one aggregated to-do list from the repository and shows it as a scrollable list of cards,
 * each opening its route when tapped. A single loader coroutine fills three remembered states: the
 * data, a loading flag and an error message. It runs once on first composition and again from the
 * top-bar refresh and the error banner's retry. The full-screen loading view appears only before
 * any data exists; after that the list shows an optional error banner, an empty-state hint, the
 * cards and a bottom spacer.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.TodosDataDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.launch

/**
 * 岗位待办中心：一次性聚合各角色待处理事项。
 */
@Composable
fun TodosScreen(
    repository: MesRepository,
    onOpenRoute: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Stays null until the first successful fetch, and an error does not clear it, so earlier
    // items stay visible under the error banner.
    val todosData = remember { mutableStateOf<TodosDataDto?>(null) }
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Each call launches a new coroutine in the composition scope, so repeated refresh or retry
    // taps can start fetches that run at the same time.
    val loadTodos: () -> Unit = {
        scope.launch {
            loading.value = true
            // Clearing the error first hides the banner while a retry is in progress.
            errorMessage.value = null
            when (val result = repository.fetchTodos()) {
                is ApiResult.Success -> {
                    todosData.value = result.data
                    loading.value = false
                }
                is ApiResult.Error -> {
                    errorMessage.value = result.message
                    loading.value = false
                }
            }
        }
    }

    // The Unit key runs this only when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        loadTodos()
    }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "岗位待办中心",
                subtitle = todosData.value?.let { "共 ${it.summary.total} 项待处理（${it.summary.urgentTotal} 项紧急）" } ?: "按角色聚合各模块待办",
                onRefresh = loadTodos
            )
        },
        containerColor = MesColors.background
    ) { innerPadding ->
        if (loading.value && todosData.value == null) {
            // This replaces the list only while no data has loaded yet; a refresh with data
            // already present keeps the list on screen.
            LoadingView(message = "正在汇总岗位待办...")
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A blank message also hides the banner, and this check is what backs the non-null
                // assertion below.
                if (!errorMessage.value.isNullOrBlank()) {
                    item {
                        FeedbackBanner(
                            message = errorMessage.value!!,
                            isError = true,
                            actionLabel = "重试",
                            onAction = loadTodos
                        )
                    }
                }

                val items = todosData.value?.items ?: emptyList()

                // The loading check keeps the hint from showing during a fetch. For example, after
                // a failed first load, items is empty and loading is false, so the hint appears
                // below the error banner.
                if (items.isEmpty() && !loading.value) {
                    item {
                        Text(
                            text = "当前无需要处理的待办事项，可通过底部导航进入各业务模块。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MesColors.textMuted
                        )
                    }
                }

                items(items.size) { index ->
                    TodosItemContent(items, index, onOpenRoute)
                }

                item {
                    // The last entry adds 72dp of empty space after the final card.
                    Spacer(Modifier.height(72.dp))
                }
            }
        }
    }
}
