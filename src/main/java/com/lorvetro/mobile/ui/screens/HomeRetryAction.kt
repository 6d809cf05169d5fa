/*
 * Holds the same inputs as HomeLoadAction and makes the identical loadHome call, so a retry
 * repeats the full home load against the same shared states.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.repository.MesRepository

internal class HomeRetryAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: MesRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val homeData: MutableState<HomeDataDto?>
) : () -> Unit {
    override fun invoke() {
        loadHome(scope, repository, loading, errorMessage, homeData)
    }
}
