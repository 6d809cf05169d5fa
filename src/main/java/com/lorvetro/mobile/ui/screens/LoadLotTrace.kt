/*
 * Runs one lot trace request for the lot code currently in state and writes the result into state
 * objects owned by the caller, with the busy flag raised during the call.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.LotTraceResponseDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun loadLotTrace(
    repository: MesRepository,
    busyState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    lotCodeState: MutableState<String>,
    lotTraceState: MutableState<LotTraceResponseDto?>
) {
    busyState.value = true
    // An earlier error is cleared first; if the request fails, the previous trace stays in
    // lotTraceState.
    errorMessageState.value = null
    when (val result = repository.traceLot(lotCodeState.value)) {
        is ApiResult.Success -> lotTraceState.value = result.data
        is ApiResult.Error -> errorMessageState.value = result.message
    }
    busyState.value = false
}
