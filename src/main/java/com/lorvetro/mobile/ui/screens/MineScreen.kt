/*
 * Renders the signed-in user's profile screen. It shows account and factory details, shortcut
 * buttons to personal services that depend on the user's capability flags, and a logout flow
 * behind a confirmation dialog. The count of pending offline drafts is collected from the
 * repository as Compose state and feeds the dialog warning, the drafts button label and the logout
 * button label, so all three recompose together when it changes. The screen performs no navigation
 * or logout itself; it only calls the two callbacks its caller supplies. Logout takes two steps:
 * the red button sets a remembered flag that shows the dialog, and only the dialog's confirm
 * button calls onLogout.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.KeyValueRow
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.theme.MesColors

@Composable
fun MineScreen(
    repository: MesRepository,
    user: MobileUserDto,
    onOpenRoute: (String) -> Unit,
    onLogout: () -> Unit
) {
    // The initial value of 0 means no warning or count appears until the flow first emits. Any
    // later positive value recomposes every label that reads it.
    val pendingDraftCount by repository.pendingDraftCountFlow.collectAsState(initial = 0)
    // Plain remember keeps the flag across recompositions but not across configuration changes, so
    // an open dialog closes if the activity is recreated.
    var showLogoutDialog by remember { mutableStateOf(false) }
    val capabilities = user.capabilities

    // Tapping outside the dialog and pressing Cancel both just clear the flag. Only confirm calls
    // onLogout, and it clears the flag first so the dialog is not shown again if this screen keeps
    // composing.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = logoutText,
            text = {
                Text(
                    buildString {
                        // With 3 drafts, the message opens with a warning that names 3 unsubmitted
                        // drafts and says they will be cleared, then a blank line, then the
                        // general note. With 0 drafts, only the general note about ending the
                        // session and clearing local data appears.
                        if (pendingDraftCount > 0) {
                            append("注意：当前还有 $pendingDraftCount 笔未提交的离线草稿！退出后将被清空。\n\n")
                        }
                        append("退出后将注销当前账号会话，并清空本机缓存与未提交草稿，便于共用设备切换下一位员工登录。")
                    }
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showLogoutDialog = false
                        onLogout()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MesColors.danger),
                    content = confirmExitText
                )
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }, content = cancelText)
            }
        )
    }

    Scaffold(
        topBar = { MesTopBar("我的", "${user.name} · ${user.tenantName}") },
        containerColor = MesColors.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                SectionCard("账号与工厂信息") {
                    KeyValueRow("姓名", user.name, mono = true)
                    // A null or blank employee number (for example "  ") hides the row instead of
                    // showing an empty value. The same holds for the department, while email and
                    // tenant name are always shown.
                    user.employeeNo?.takeIf { it.isNotBlank() }?.let {
                        KeyValueRow("工号", it)
                    }
                    KeyValueRow("邮箱", user.email)
                    user.departmentName?.takeIf { it.isNotBlank() }?.let {
                        KeyValueRow("部门", it)
                    }
                    KeyValueRow("所属企业", user.tenantName)
                    // Plant names are joined with the Chinese enumeration comma, so plants A and B
                    // display as "A、B". An empty list hides the row entirely.
                    if (user.plants.isNotEmpty()) {
                        KeyValueRow("授权工厂", user.plants.joinToString("、") { it.name })
                    }
                }
            }

            item {
                SectionCard("常用个人服务") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each shortcut appears only when its flag is true. If every flag is
                        // false, the column is empty but the section card and its title still
                        // render. Routes are literal strings and must match the routes the
                        // caller's navigation handles.
                        if (capabilities.canViewAttendance) {
                            OutlinedButton(
                                onClick = { onOpenRoute("attendance") },
                                modifier = Modifier.fillMaxWidth().height(46.dp),
                                content = attendanceText
                            )
                        }
                        if (capabilities.canViewApprovals) {
                            OutlinedButton(
                                onClick = { onOpenRoute("approvals") },
                                modifier = Modifier.fillMaxWidth().height(46.dp),
                                content = approvalCenterText
                            )
                        }
                        if (capabilities.canViewOfficeTasks) {
                            OutlinedButton(
                                onClick = { onOpenRoute("office-tasks") },
                                modifier = Modifier.fillMaxWidth().height(46.dp),
                                content = officeTasksText
                            )
                        }
                        if (capabilities.canViewAnnouncements) {
                            OutlinedButton(
                                onClick = { onOpenRoute("announcements") },
                                modifier = Modifier.fillMaxWidth().height(46.dp),
                                content = announcementNoticeText
                            )
                        }
                        // The offline drafts entry depends on canExecuteTasks rather than a flag
                        // of its own, because drafts come from task execution.
                        if (capabilities.canExecuteTasks) {
                            OutlinedButton(
                                onClick = { onOpenRoute("pending-drafts") },
                                modifier = Modifier.fillMaxWidth().height(46.dp)
                            ) {
                                // With a count of 2, the label reads "待提交离线草稿（2 笔）". With 0, the
                                // count suffix is dropped.
                                Text(
                                    if (pendingDraftCount > 0) "待提交离线草稿（${pendingDraftCount} 笔）" else "待提交离线草稿",
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }

            // This button only opens the confirmation dialog. Its label switches to mention the
            // draft count whenever it is positive, for example 5, so the risk is visible before
            // the dialog opens.
            item {
                Button(
                    onClick = { showLogoutDialog = true },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MesColors.danger)
                ) {
                    Text(
                        if (pendingDraftCount > 0) "退出登录（有 $pendingDraftCount 笔未提交草稿）" else "退出登录（切换账号）",
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // This static onboarding card is shown to every user regardless of capabilities. It
            // uses the success colour at 10% alpha as the background and the full colour for the
            // text.
            item {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MesColors.success.copy(alpha = 0.10f)
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = "上线引导：\n" +
                            "1) Android 设备：关于与保活 → 开启“单次精准定位”权限与“忽略电池优化”。\n" +
                            "2) 首次进入工厂或换岗后，请保持 GPS 支持，提交“上下班打卡”以完成设备绑定。\n" +
                            "3) 离线网络下产线扫码登记将自动入队缓存；联网后可一键同步，不会丢单。",
                        modifier = Modifier.padding(14.dp),
                        color = MesColors.success,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }

            item(content = spacerItem)
        }
    }
}
