/*
 * Packs the login inputs, status holders, repository and success callback into a no-argument
 * callback that can be given to a button.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * 登录提交回调：转调 submitLogin。
 */
internal class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val identifier: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val repository: MesRepository,
    private val onLoginSuccess: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val serverUrlInput: MutableState<String>,
    private val savedServerUrl: State<String>,
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed, not their values, so submitLogin reads the inputs as they
        // are when the user taps.
        submitLogin(scope, identifier, password, errorMessage, repository, onLoginSuccess, loading, serverUrlInput, savedServerUrl)
    }
}
