/*
 * Shows a TV login form for one server, looked up in settings by serverId, or a message screen
 * when no server matches. Username and password are held in remembered state. One loginState value
 * disables the inputs and the button while a request runs, and it also picks the status line under
 * the button. Pressing the login card builds an HTTP client and API for the server and
 * authenticates by name. It then saves the session as both the current session and that server's
 * entry in preferences, and calls onLoginSuccess.
 */
package com.dorrilin.emby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.TvxInlineLoadingLabel
import com.dorrilin.emby.ui.components.TvxPageHeader
import com.dorrilin.emby.ui.components.TvxPanel
import com.dorrilin.emby.ui.components.bringIntoViewOnFocus
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvScaffold
import com.dorrilin.emby.ui.tv.focusSafeInset
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    container: AppContainer,
    settings: AppSettings,
    serverId: String,
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Registered before the server lookup, so back navigation also works on the missing-server
    // message screen.
    BackHandler(onBack = onBack)

    val server = settings.servers.find { it.id == serverId }
    // The early return means the form state below is never created when the server id does not
    // match any configured server.
    if (server == null) {
        TvScaffold(Modifier.fillMaxSize(), 980.dp) {
            TvxMessageScreen(
                title = "服务器不存在",
                body = "未找到对应服务器，请返回后重新选择。",
                modifier = Modifier.fillMaxSize(),
            )
        }
        return
    }

    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Success(Unit) serves as the idle state: the status `when` below falls into its else branch
    // for it, so no text is shown before the first attempt.
    var loginState by remember { mutableStateOf<UiState<Unit>>(UiState.Success(Unit)) }
    // Recomputed on every recomposition from loginState, so setting Loading in the click handler
    // immediately disables both fields, their focus scrolling and the submit card.
    val operationInFlight = loginState is UiState.Loading

    TvScaffold(Modifier.fillMaxSize(), 980.dp) {
        val tv = LocalTvMetrics.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(vertical = tv.focusSafeInset),
            verticalArrangement = Arrangement.spacedBy(tv.rowGap),
        ) {
            TvxPageHeader(title = "登录", subtitle = "输入账号和密码")
            TvxPanel(modifier = Modifier.fillMaxWidth()) {
                Text(server.name ?: server.baseUrl, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewOnFocus(enabled = !operationInFlight),
                    enabled = !operationInFlight,
                    label = { Text("用户名") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrect = false,
                    ),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewOnFocus(enabled = !operationInFlight),
                    enabled = !operationInFlight,
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrect = false,
                    ),
                    singleLine = true,
                )
                // Only the username must be non-blank; an empty password is allowed. For example,
                // a username of three spaces gives isNotBlank() false, which keeps the card
                // disabled.
                val canSubmit = username.isNotBlank() && !operationInFlight
                FocusCard(
                    onClick = {
                        loginState = UiState.Loading
                        scope.launch {
                            try {
                                // A new client and API are built on every attempt from the current
                                // settings, so changes to settings such as maxCacheMb apply to the
                                // next login.
                                val okHttp = container.getEmbyOkHttp(
                                    settings,
                                    server,
                                    null,
                                    settings.maxCacheMb,
                                )
                                val api = EmbyApi.create(container.json, server, okHttp)
                                // The username is trimmed, so " alice " is sent as "alice", but
                                // the password is sent exactly as typed, including leading or
                                // trailing spaces.
                                val auth = api.authenticateByName(
                                    username = username.trim(),
                                    password = password,
                                )
                                // A response without a user makes error() throw
                                // IllegalStateException, which the catch below turns into an
                                // inline failure message.
                                val user = auth.user ?: error("Missing user")
                                val session = StoredSession(
                                    serverId = server.id,
                                    userId = user.id,
                                    accessToken = auth.accessToken,
                                    userName = user.name,
                                )
                                // The update sets the active session and adds it to
                                // sessionsByServer. Map `+` replaces any earlier session stored
                                // under the same server id, so each server keeps at most one
                                // entry.
                                container.prefs.update { cur ->
                                    cur.copy(
                                        session = session,
                                        sessionsByServer = cur.sessionsByServer + (server.id to session),
                                    )
                                }
                                // State is reset before the success callback, so if the screen
                                // stays visible the fields are enabled again and no status text
                                // remains.
                                loginState = UiState.Success(Unit)
                                onLoginSuccess()
                            } catch (e: Exception) {
                                // The exception goes to rethrowIfCancellation before any state
                                // change. When that call rethrows, loginState stays Loading and no
                                // error text is set.
                                rethrowIfCancellation(e)
                                loginState = UiState.Error(mapLoginFailureMessage(e))
                            }
                        }
                    },
                    enabled = canSubmit,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        "登录",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    )
                }
                // Loading shows a spinner label and Error shows the mapped message in the error
                // color. Success shows nothing.
                when (val state = loginState) {
                    UiState.Loading -> TvxInlineLoadingLabel(text = "正在登录")
                    is UiState.Error -> Text(
                        text = "登录失败: ${state.message}",
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> Unit
                }
            }
        }
    }
}
