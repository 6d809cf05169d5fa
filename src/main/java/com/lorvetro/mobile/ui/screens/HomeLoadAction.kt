/*
 * Wraps the home-screen load as a no-argument function object holding the scope, repository and
 * states it needs; each call starts loadHome with them.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.repository.MesRepository

internal class HomeLoadAction(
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
