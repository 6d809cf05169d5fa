/*
 * Runs a screen's list loads one at a time: a new load cancels the one still in flight, so the reply
 * for an earlier tab, status or query can no longer land after the current one.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Cancels the load that [loadJob] holds, then launches [block] and holds it there instead. */
internal fun CoroutineScope.launchReplacing(loadJob: MutableState<Job?>, block: suspend CoroutineScope.() -> Unit): Job {
    loadJob.value?.cancel()
    return launch(block = block).also { loadJob.value = it }
}
