/*
 * Callback object that, when invoked, passes the held draft's dispatchId to onOpenTaskDetail.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.PendingReportDraft

internal class OpenTaskDetailAction(
    private val onOpenTaskDetail: (Long) -> Unit,
    private val draft: PendingReportDraft
) : () -> Unit {

    override fun invoke() {
        onOpenTaskDetail(draft.dispatchId)
    }
}
