/*
 * Holds fixed composable content for the Mine screen as top-level lambda values, so each is
 * created once and the same instance is passed on every recomposition. The RowScope receivers fit
 * slot parameters that take row content, and the LazyItemScope one fits a lazy list item.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Has no receiver, so it fits a slot typed as a plain composable lambda rather than a RowScope
 * one.
 */
internal val logoutText: @Composable () -> Unit = { Text("退出登录并清理本机数据") }

internal val confirmExitText: @Composable RowScope.() -> Unit = { Text("确认退出") }

internal val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val attendanceText: @Composable RowScope.() -> Unit = { Text("我的考勤与自助打卡", fontWeight = FontWeight.SemiBold) }

internal val approvalCenterText: @Composable RowScope.() -> Unit = { Text("审批中心", fontWeight = FontWeight.SemiBold) }

internal val officeTasksText: @Composable RowScope.() -> Unit = { Text("我的办公任务", fontWeight = FontWeight.SemiBold) }

internal val announcementNoticeText: @Composable RowScope.() -> Unit = { Text("公告通知", fontWeight = FontWeight.SemiBold) }

/**
 * Adds a fixed 16 dp vertical gap when emitted as a lazy list item.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
