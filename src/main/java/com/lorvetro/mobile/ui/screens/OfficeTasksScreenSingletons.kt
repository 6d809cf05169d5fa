/*
 * Supplies the task search hint, search icon and search button label, plus an empty-list card, as
 * shared top-level composable lambdas that callers pass directly as slot content.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.ui.components.EmptyStateCard

internal val searchHintText: @Composable () -> Unit = { Text("按任务号、标题或来源单号搜索", fontSize = 13.sp) }

/**
 * A null contentDescription leaves this icon without a spoken label for accessibility services.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = null) }

internal val searchButtonText: @Composable RowScope.() -> Unit = { Text("搜索", fontWeight = FontWeight.Bold) }

/**
 * Renders an EmptyStateCard saying that the current group has no pending office collaboration
 * tasks.
 */
internal val emptyTasksCard: @Composable LazyItemScope.() -> Unit = { EmptyStateCard(title = "暂无办公任务", message = "当前分组下没有待处理的办公协同任务。") }
