/*
 * The sign-in screen: identifier and password, and the server address the app talks to. The
 * address field starts at the saved address (the build default when none is saved); "保存" and
 * "恢复默认" go through SaveServerUrlAndNotify and RestoreDefaultServerUrl, and signing in saves a
 * changed address first (submitLogin). A refused sign-in shows the server's message.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.BuildConfig
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Every piece of screen state lives in a remembered holder created here. The sign-in action and
 * the server buttons get those holders rather than copies of their values, so their writes show up
 * on the next recomposition.
 */
@Composable
fun LoginScreen(repository: MesRepository, onLoginSuccess: () -> Unit) {
    // This scope is tied to the composition, so a sign-in, save or restore that is still running
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A blank value hides the error banner below. A refused sign-in fills it with the server's
    // message.
    val errorMessage = remember { mutableStateOf("") }
    // This is true only while submitLogin's coroutine runs. It both disables the sign-in button
    // and turns on its spinner.
    val loading = remember { mutableStateOf(false) }
    // This confirmation text is cleared whenever the address field is edited, so it never refers
    // to text the user has since changed.
    val serverSavedMessage = remember { mutableStateOf("") }
    // A null or blank saved address is read as BuildConfig.DEFAULT_API_BASE_URL. For example, a
    // stored "" shows as the default. Until the flow first emits, the value is the initial "".
    // Without remember, the mapped flow would be rebuilt on each recomposition.
    val savedServerUrl: State<String> = remember {
        repository.serverBaseUrlFlow.map { it?.takeIf { url -> url.isNotBlank() } ?: BuildConfig.DEFAULT_API_BASE_URL }
    }.collectAsState(initial = "")
    // This is replaced by the saved address each time that address changes, so unsaved typing is
    // lost after a save or restore.
    val serverUrlInput = remember { mutableStateOf("") }
    // The field follows the saved address: at start, and after a save or a restore.
    LaunchedEffect(savedServerUrl.value) { serverUrlInput.value = savedServerUrl.value }
    // This is built once, with no keys. It keeps the first scope, repository and onLoginSuccess
    // even if the caller passes new ones later.
    val submit = remember {
        LoginSubmitAction(scope, identifier, password, errorMessage, repository, onLoginSuccess, loading, serverUrlInput, savedServerUrl)
    }

    // The content scrolls so the fields stay reachable when the keyboard or a small screen leaves
    // too little height. safeDrawingPadding keeps it clear of system bars and cutouts.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("MES 移动工作台", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MesColors.primary)
        Text("请使用企业账号登录", style = MaterialTheme.typography.bodyMedium, color = MesColors.textSecondary)
        OutlinedTextField(
            value = identifier.value,
            onValueChange = { identifier.value = it },
            label = { Text("账号（邮箱 / 工号 / 手机号）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        if (errorMessage.value.isNotBlank()) {
            FeedbackBanner(errorMessage.value, isError = true)
        }
        // The button is disabled while loading, so a second tap cannot start a second sign-in
        // alongside the first.
        BigActionButton("登录", onClick = submit, modifier = Modifier.fillMaxWidth(), enabled = !loading.value, loading = loading.value)

        SectionCard("服务器设置") {
            // Each edit also clears serverSavedMessage.
            OutlinedTextField(
                value = serverUrlInput.value,
                onValueChange = { serverUrlInput.value = it; serverSavedMessage.value = "" },
                label = { Text("服务器地址") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The save runs in its own coroutine on the same scope, so the click handler
                // returns at once.
                OutlinedButton(onClick = {
                    scope.launch { with(SaveServerUrlAndNotify(repository, serverUrlInput, serverSavedMessage)) { invoke() } }
                }) { Text("保存") }
                TextButton(onClick = {
                    scope.launch { with(RestoreDefaultServerUrl(repository, serverSavedMessage)) { invoke() } }
                }) { Text("恢复默认") }
            }
            // The confirmation is drawn in the success color only while it is non-blank.
            if (serverSavedMessage.value.isNotBlank()) {
                Text(serverSavedMessage.value, color = MesColors.success, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Signs in with the typed identifier and password. A typed server address that differs from the
 * saved one is saved first, so the sign-in goes to it. Success calls onLoginSuccess; a refusal
 * shows the server's message.
 */
internal fun submitLogin(
    scope: CoroutineScope,
    identifier: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>,
    repository: MesRepository,
    onLoginSuccess: () -> Unit,
    loading: MutableState<Boolean>,
    serverUrlInput: MutableState<String>,
    savedServerUrl: State<String>,
) {
    scope.launch {
        loading.value = true
        errorMessage.value = ""
        // The input is trimmed before the comparison. With the default saved, " <default> " trims
        // to the default and nothing is saved. A different address is saved first.
        val url = serverUrlInput.value.trim()
        // The save runs in the same coroutine before login, so the sign-in request follows it.
        if (url != savedServerUrl.value) repository.updateServerBaseUrl(url)
        when (val result = repository.login(identifier.value, password.value)) {
            is ApiResult.Success -> onLoginSuccess()
            is ApiResult.Error -> errorMessage.value = result.message
        }
        // This runs after both outcomes, so a refused sign-in re-enables the button.
        loading.value = false
    }
}
