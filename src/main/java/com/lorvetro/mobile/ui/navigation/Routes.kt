/*
 * Collects every navigation route pattern as a compile-time string constant, so each destination
 * is spelled in one place and typos fail at compile time rather than at navigation. Segments in
 * braces, such as {approvalId} or {dispatchId}, mark path arguments that a caller replaces with a
 * concrete value before navigating.
 */
package com.lorvetro.mobile.ui.navigation

object Routes {
    const val HOME = "home"
    const val MINE = "mine"
    const val SCAN = "scan"
    const val BUSINESS_HUB = "business-hub"
    const val ANNOUNCEMENTS = "announcements"
    const val ANNOUNCEMENT_DETAIL = "announcements/{announcementId}"
    const val APPROVALS = "approvals"
    const val APPROVAL_CREATE = "approvals/create"
    const val APPROVAL_DETAIL = "approvals/{approvalId}"
    const val OFFICE_TASKS = "office-tasks"
    const val OFFICE_TASK_DETAIL = "office-tasks/{taskId}"
    const val MESSAGES = "messages"
    const val TODOS = "todos"
    const val TASKS = "tasks"
    const val WAREHOUSE = "warehouse"
    const val ATTENDANCE = "attendance"
    /**
     * The work date fills one path segment, so the value put in its place must not contain a
     * slash.
     */
    const val ATTENDANCE_DAY = "attendance/days/{workDate}"
    const val EXCEPTIONS = "exceptions"
    const val PENDING_DRAFTS = "pending-drafts"
    const val TASK_DETAIL = "tasks/{dispatchId}"
    const val OPERATIONS_HUB = "operations-hub"
    const val INCOMING_INSPECTIONS = "incoming-inspections"
    const val STOCK_COUNTS = "stock-counts"
    const val PROCESS_INSPECTIONS = "process-inspections"
    const val EXECUTIVE_BRIEFING = "executive-briefing"
}
