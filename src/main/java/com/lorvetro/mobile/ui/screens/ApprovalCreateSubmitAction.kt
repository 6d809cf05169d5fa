/*
 * Bundles the whole approval-create form state with the coroutine scope, repository and completion
 * callback into one object that a button can call with no arguments. Every form field is held as a
 * MutableState reference, not a copied value. When invoked, submit therefore sees whatever the
 * form holds at that moment and can write the submitting and error states back into the screen.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type () -> Unit, so an instance can be passed wherever a plain
 * no-argument click handler is expected.
 */
private class ApprovalCreateSubmitAction(
    private val prefill: ApprovalPrefillArgs,
    private val scope: CoroutineScope,
    private val selectedPlantId: MutableState<Long?>,
    private val selectedKind: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val title: MutableState<String>,
    private val startDate: MutableState<String>,
    private val overtimeDate: MutableState<String>,
    private val correctionWorkDate: MutableState<String>,
    private val description: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
    private val leaveType: MutableState<String>,
    private val endDate: MutableState<String>,
    private val leaveHours: MutableState<String>,
    private val overtimeHours: MutableState<String>,
    private val clockIn: MutableState<String>,
    private val clockOut: MutableState<String>,
    private val repository: MesRepository,
    private val onSubmitted: (Long) -> Unit,
    private val submitting: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The twenty values must go to submit in exactly this order, because many neighbours share the
     * type MutableState<String> and a swapped pair would still compile.
     */
    override fun invoke() {
        submit(
            prefill, scope, selectedPlantId,
            selectedKind, errorMessage, title, startDate,
            overtimeDate, correctionWorkDate, description, idempotencyKey,
            leaveType, endDate, leaveHours, overtimeHours,
            clockIn, clockOut, repository, onSubmitted, submitting,
        )
    }
}
