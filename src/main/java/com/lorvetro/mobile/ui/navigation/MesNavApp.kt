/*
 * Hosts the app's top-level navigation: it first waits for the repository's runtime configuration
 * to load, then shows either the login screen or, once the session flow holds a session, an
 * authenticated shell. The shell owns one NavHostController and one NavHost that maps every route
 * string to a screen. Each screen gets the shared repository plus callbacks that push a route, pop
 * the back stack or log out. A four-tab bottom bar appears only while a tab route is current.
 * Approval creation gets its prefill through shared state rather than route arguments, so that
 * state must be written before navigating.
 */
package com.lorvetro.mobile.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorvetro.mobile.data.local.StoredSession
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.screens.AnnouncementDetailScreen
import com.lorvetro.mobile.ui.screens.AnnouncementsScreen
import com.lorvetro.mobile.ui.screens.ApprovalCreateScreen
import com.lorvetro.mobile.ui.screens.ApprovalDetailScreen
import com.lorvetro.mobile.ui.screens.ApprovalPrefillArgs
import com.lorvetro.mobile.ui.screens.ApprovalsScreen
import com.lorvetro.mobile.ui.screens.AttendanceDayScreen
import com.lorvetro.mobile.ui.screens.AttendanceScreen
import com.lorvetro.mobile.ui.screens.BusinessHubScreen
import com.lorvetro.mobile.ui.screens.ExceptionsScreen
import com.lorvetro.mobile.ui.screens.ExecutiveBriefingScreen
import com.lorvetro.mobile.ui.screens.HomeScreen
import com.lorvetro.mobile.ui.screens.IncomingInspectionsScreen
import com.lorvetro.mobile.ui.screens.LoginScreen
import com.lorvetro.mobile.ui.screens.MessagesScreen
import com.lorvetro.mobile.ui.screens.MineScreen
import com.lorvetro.mobile.ui.screens.OfficeTaskDetailScreen
import com.lorvetro.mobile.ui.screens.OfficeTasksScreen
import com.lorvetro.mobile.ui.screens.OperationInspectionsScreen
import com.lorvetro.mobile.ui.screens.OperationsHubScreen
import com.lorvetro.mobile.ui.screens.PendingDraftsScreen
import com.lorvetro.mobile.ui.screens.ScanScreen
import com.lorvetro.mobile.ui.screens.TaskDetailScreen
import com.lorvetro.mobile.ui.screens.TasksScreen
import com.lorvetro.mobile.ui.screens.TodosScreen
import com.lorvetro.mobile.ui.screens.WarehouseScreen
import kotlinx.coroutines.launch

/**
 * Root composable. It gates everything on runtime-config hydration first and on the session
 * second, so no screen is built before both are known.
 */
@Composable
fun MesNavApp(repository: MesRepository) {
    // This scope belongs to MesNavApp, not to the keyed shell, so a logout coroutine keeps running
    // even when the shell leaves composition because the session changed.
    val scope = rememberCoroutineScope()
    var hydrated by remember { mutableStateOf(false) }
    // Collection starts right away, before hydration finishes; until the flow's first emission the
    // value is null, which is treated exactly like being logged out.
    val sessionState by repository.sessionFlow.collectAsState(initial = null)

    // Keyed on Unit, so it runs once while MesNavApp stays in composition; hydrated flips only
    // after hydrateRuntimeConfig returns normally.
    LaunchedEffect(Unit) {
        repository.hydrateRuntimeConfig()
        hydrated = true
    }

    // The early return keeps both LoginScreen and the shell from composing until the runtime
    // config has been loaded.
    if (!hydrated) {
        LoadingView("正在初始化...")
        return
    }

    val session = sessionState
    if (session == null) {
        // The completion callback is empty: moving from login to the shell is driven only by
        // sessionFlow emitting a non-null session, which recomposes this branch.
        LoginScreen(repository) {}
    } else {
        // Any change of user id or token throws away everything the shell remembered: its nav
        // controller, back stack and approval prefill. For example, logging in as a different user
        // always starts at home with a fresh stack.
        key(session.user.id, session.token) {
            AuthenticatedShell(
                repository = repository,
                session = session,
                onLogout = {
                    scope.launch {
                        // The shell is not removed by this callback directly; it goes away only
                        // when sessionFlow later emits null or a different session.
                        repository.logout()
                    }
                },
            )
        }
    }
}

/**
 * Signed-in UI for one session. It builds the nav controller, the bottom tabs and the approval
 * prefill holder, then wires every route to its screen. Tab switches go through navigateToTab,
 * plain pushes through navigate, and approval creation through openApprovalCreate.
 */
@Composable
private fun AuthenticatedShell(
    repository: MesRepository,
    session: StoredSession,
    onLogout: () -> Unit,
) {
    // Because this sits inside the session key, each session gets a new controller whose back
    // stack starts at "home".
    val navController = rememberNavController()
    val capabilities = session.user.capabilities
    // Hand-off slot for approval prefill: openApprovalCreate writes it, and the "approvals/create"
    // destination reads it when it composes.
    val approvalPrefillState = remember { mutableStateOf(ApprovalPrefillArgs()) }

    // Four fixed tabs, listed in display order. Each route string must equal a composable route
    // below, or the tab can never show as selected.
    val bottomTabs = remember(capabilities) {
        buildList {
            add(BottomTab("home", "工作台", Icons.Default.Home))
            add(BottomTab("todos", "待办", Icons.AutoMirrored.Filled.FactCheck))
            add(BottomTab("scan", "扫码", Icons.Default.QrCodeScanner))
            add(BottomTab("mine", "我的", Icons.Default.Person))
        }
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // destination.route is the registered pattern, not the filled-in path. On "tasks/42" the route
    // is "tasks/{dispatchId}", matches no tab, and the bar hides; on "scan" it shows.
    val showBottomBar = bottomTabs.any { it.route == currentRoute }

    fun navigateToTab(route: String) {
        navController.navigate(route) {
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }

    // The create route carries no arguments, so the prefill must be stored before navigating;
    // calling with no argument resets any earlier prefill to the defaults.
    fun openApprovalCreate(args: ApprovalPrefillArgs = ApprovalPrefillArgs()) {
        approvalPrefillState.value = args
        navController.navigate("approvals/create")
    }

    Scaffold(
        bottomBar = {
            if (showBottomBar && bottomTabs.size > 1) {
                NavigationBar {
                    bottomTabs.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route,
                            onClick = { navigateToTab(tab.route) },
                            icon = { Icon(tab.icon, contentDescription = tab.label) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    bottom = if (showBottomBar && bottomTabs.size > 1) padding.calculateBottomPadding() else 0.dp,
                ),
        ) {
            // "home" is both the first screen and the destination that navigateToTab pops back to.
            NavHost(navController = navController, startDestination = "home") {
                composable("home") {
                    HomeScreen(
                        repository = repository,
                        user = session.user,
                        onOpenScan = { navController.navigate("scan") },
                        onOpenTasks = { navigateToTab("tasks") },
                        onOpenTaskDetail = { navController.navigate("tasks/$it") },
                        onOpenApprovals = { navigateToTab("approvals") },
                        onOpenApprovalDetail = { navController.navigate("approvals/$it") },
                        onCreateLeaveApproval = { openApprovalCreate() },
                        onOpenAttendance = { navigateToTab("attendance") },
                        onOpenAttendanceDay = { navController.navigate("attendance/days/$it") },
                        onOpenAnnouncements = { navController.navigate("announcements") },
                        onOpenAnnouncementDetail = { navController.navigate("announcements/$it") },
                        onOpenOfficeTasks = { navController.navigate("office-tasks") },
                        onOpenExceptions = { navController.navigate("exceptions") },
                        onOpenPendingDrafts = { navController.navigate("pending-drafts") },
                        onOpenProcessInspections = { navController.navigate("process-inspections") },
                        onOpenIncomingInspections = { navController.navigate("incoming-inspections") },
                        onOpenWarehouse = { navController.navigate("warehouse") },
                        onOpenBusinessHub = { navController.navigate("business-hub") },
                        onOpenOperationsHub = { navController.navigate("operations-hub") },
                        onOpenMessages = { navController.navigate("messages") },
                        onOpenExecutiveBriefing = { navController.navigate("executive-briefing") },
                        onLogout = onLogout,
                    )
                }

                // onOpenRoute pushes any route string as is, so screens must emit strings that
                // match a route registered in this host; they are pushed without popUpTo.
                composable("todos") {
                    TodosScreen(
                        repository = repository,
                        onOpenRoute = { route -> navController.navigate(route) },
                    )
                }

                composable("mine") {
                    MineScreen(
                        repository = repository,
                        user = session.user,
                        onOpenRoute = { route -> navController.navigate(route) },
                        onLogout = onLogout,
                    )
                }

                composable("tasks") {
                    TasksScreen(
                        repository = repository,
                        onOpenScan = { navController.navigate("scan") },
                        onOpenTaskDetail = { navController.navigate("tasks/$it") },
                    )
                }

                // Home's onOpenScan uses a plain navigate rather than navigateToTab, so opening
                // scan from home stacks it as [home, scan] and back returns to home.
                composable("scan") {
                    ScanScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                        onOpenTaskDetail = {
                            navController.navigate("tasks/$it") {
                                // Removing scan, itself included, means back from the detail skips
                                // the scanner: [home, scan] becomes [home, tasks/42].
                                popUpTo("scan") { inclusive = true }
                            }
                        },
                    )
                }

                // The id is typed as Long in the route; the 0L fallback applies only when the
                // entry has no arguments bundle. The same pattern repeats for approvals,
                // announcements and office tasks below.
                composable(
                    route = "tasks/{dispatchId}",
                    arguments = listOf(navArgument("dispatchId") { type = NavType.LongType }),
                ) { entry ->
                    val dispatchId = entry.arguments?.getLong("dispatchId") ?: 0L
                    TaskDetailScreen(
                        repository = repository,
                        dispatchId = dispatchId,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable("approvals") {
                    ApprovalsScreen(
                        repository = repository,
                        capabilities = capabilities,
                        onOpenDetail = { navController.navigate("approvals/$it") },
                        onOpenCreate = { openApprovalCreate() },
                    )
                }

                // Registered as a fixed path apart from the numeric "approvals/{approvalId}"
                // pattern. The prefill is read each time this destination composes, so it reflects
                // whatever openApprovalCreate stored last.
                composable("approvals/create") {
                    val prefillArgs = approvalPrefillState.value
                    ApprovalCreateScreen(
                        repository = repository,
                        args = prefillArgs,
                        onBack = { navController.popBackStack() },
                        onSubmitted = { approvalId ->
                            approvalPrefillState.value = ApprovalPrefillArgs()
                            navController.navigate("approvals/$approvalId") {
                                // The submitted approval replaces the create form on the stack, so
                                // back from the new approval's detail returns to the screen that
                                // opened the form. The prefill was reset just before, so the
                                // submitted values are no longer held.
                                popUpTo("approvals/create") { inclusive = true }
                            }
                        },
                    )
                }

                composable(
                    route = "approvals/{approvalId}",
                    arguments = listOf(navArgument("approvalId") { type = NavType.LongType }),
                ) { entry ->
                    val approvalId = entry.arguments?.getLong("approvalId") ?: 0L
                    ApprovalDetailScreen(
                        repository = repository,
                        approvalId = approvalId,
                        onBack = { navController.popBackStack() },
                    )
                }

                // ::openApprovalCreate hands the local function over as the callback, letting the
                // attendance screen pass its own ApprovalPrefillArgs for a repair request.
                composable("attendance") {
                    AttendanceScreen(
                        repository = repository,
                        onOpenAttendanceDay = { workDate -> navController.navigate("attendance/days/$workDate") },
                        onOpenRepairApproval = ::openApprovalCreate,
                    )
                }

                // workDate travels as a raw path segment and is passed through unchanged; if
                // arguments are missing, orEmpty gives the screen an empty string.
                composable(
                    route = "attendance/days/{workDate}",
                    arguments = listOf(navArgument("workDate") { type = NavType.StringType }),
                ) { entry ->
                    val workDate = entry.arguments?.getString("workDate").orEmpty()
                    AttendanceDayScreen(
                        repository = repository,
                        workDate = workDate,
                        onBack = { navController.popBackStack() },
                        onOpenRepairApproval = ::openApprovalCreate,
                        onOpenApprovalDetail = { approvalId -> navController.navigate("approvals/$approvalId") },
                    )
                }

                // Announcements and the screens after it open by plain navigate from home and
                // close with popBackStack, so back always returns to the screen that opened them.
                composable("announcements") {
                    AnnouncementsScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                        onOpenDetail = { navController.navigate("announcements/$it") },
                    )
                }

                composable(
                    route = "announcements/{announcementId}",
                    arguments = listOf(navArgument("announcementId") { type = NavType.LongType }),
                ) { entry ->
                    val announcementId = entry.arguments?.getLong("announcementId") ?: 0L
                    AnnouncementDetailScreen(
                        repository = repository,
                        announcementId = announcementId,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable("office-tasks") {
                    OfficeTasksScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                        onOpenDetail = { navController.navigate("office-tasks/$it") },
                    )
                }

                composable(
                    route = "office-tasks/{taskId}",
                    arguments = listOf(navArgument("taskId") { type = NavType.LongType }),
                ) { entry ->
                    val taskId = entry.arguments?.getLong("taskId") ?: 0L
                    OfficeTaskDetailScreen(
                        repository = repository,
                        taskId = taskId,
                        onBack = { navController.popBackStack() },
                    )
                }

                // capabilities comes from the session user and is passed only to approvals,
                // exceptions and the two hubs; other screens receive just the repository.
                composable("exceptions") {
                    ExceptionsScreen(
                        repository = repository,
                        capabilities = capabilities,
                        onBack = { navController.popBackStack() },
                        onOpenTaskDetail = { navController.navigate("tasks/$it") },
                    )
                }

                // Like exceptions, pending drafts can jump into a task detail, which is pushed on
                // top of it so back returns to the drafts list.
                composable("pending-drafts") {
                    PendingDraftsScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                        onOpenTaskDetail = { navController.navigate("tasks/$it") },
                    )
                }

                composable("process-inspections") {
                    OperationInspectionsScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable("incoming-inspections") {
                    IncomingInspectionsScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                    )
                }

                // "warehouse" and "stock-counts" share WarehouseScreen and differ only in
                // initialEntryMode (0 here, 2 below).
                composable("warehouse") {
                    WarehouseScreen(
                        repository = repository,
                        initialEntryMode = 0,
                        onBack = { navController.popBackStack() },
                    )
                }

                // No fixed callback in this host names "stock-counts", so it is reachable only
                // through a route string given to one of the onOpenRoute callbacks.
                composable("stock-counts") {
                    WarehouseScreen(
                        repository = repository,
                        initialEntryMode = 2,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable("business-hub") {
                    BusinessHubScreen(
                        repository = repository,
                        capabilities = capabilities,
                        onBack = { navController.popBackStack() },
                    )
                }

                composable("operations-hub") {
                    OperationsHubScreen(
                        repository = repository,
                        capabilities = capabilities,
                        onBack = { navController.popBackStack() },
                    )
                }

                // Messages and the executive briefing can open any registered route. The target is
                // pushed above them, so back from it returns to the list or briefing.
                composable("messages") {
                    MessagesScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                        onOpenRoute = { route -> navController.navigate(route) },
                    )
                }

                composable("executive-briefing") {
                    ExecutiveBriefingScreen(
                        repository = repository,
                        onBack = { navController.popBackStack() },
                        onOpenRoute = { route -> navController.navigate(route) },
                    )
                }
            }
        }
    }
}
