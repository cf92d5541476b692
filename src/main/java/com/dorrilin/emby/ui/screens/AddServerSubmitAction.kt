/*
 * Handles submitting the add or edit server form. It normalizes the host input, ends editing and
 * validates the address and optional override IP, then saves the server in a coroutine. Shared
 * Compose states carry the form values in and the test status out: Error when validation fails,
 * Loading while the save runs, and whatever SaveResultHandler sets afterwards.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.ParsedServerAddressInput
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.ui.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddServerSubmitAction(
    private val normalizeHostInput: () -> ParsedServerAddressInput,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val activeInputFieldIdDelegate: MutableState<String?>,
    private val overrideIpDelegate: MutableState<String>,
    private val testStateDelegate: MutableState<UiState<String>>,
    private val container: AppContainer,
    private val existing: StoredServer?,
    private val settingsDelegate: State<AppSettings>,
    private val displayNameDelegate: MutableState<String>,
    private val iconCatalogUrlDelegate: MutableState<String>,
    private val iconKeyDelegate: MutableState<String>,
    private val bypassProxyDelegate: MutableState<Boolean>,
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val isEdit: Boolean,
    private val onDone: () -> Unit,
    private val qrRefreshEpochDelegate: MutableState<Int>,
    private val opMessageDelegate: MutableState<String?>
) : Function0<Unit> {
    override fun invoke(): Unit {
        // Validation uses the parsed result of normalizeHostInput and does not read the raw
        // scheme, host, port or path field states.
        val input = normalizeHostInput()
        // The active field is cleared and the keyboard hidden before validation, so editing ends
        // even when the input is rejected.
        activeInputFieldIdDelegate.value = null
        keyboardController?.hide()
        val validated = validateCurrentInput(
            scheme = input.scheme,
            host = input.host,
            port = input.port,
            path = input.path,
            overrideIp = overrideIpDelegate.value
        ) ?: run {
            // A null result means the address or IP did not validate, so the error is shown and no
            // save is launched.
            testStateDelegate.value = UiState.Error("地址或 IP 无效")
            return
        }
        // Loading is set synchronously before launch, so the UI shows progress before saveServer
        // begins.
        testStateDelegate.value = UiState.Loading
        scope.launch {
            // The delegate values in these arguments are read when the coroutine body runs, not
            // when invoke is called. Only validated comes from the synchronous part.
            // DisplayNameUpdate and SaveResultHandler get the same states, so saveServer can write
            // the name and the final status back.
            saveServer(
                container = container,
                settings = settingsDelegate.value,
                existing = existing,
                baseUrl = validated.baseUrl,
                overrideIp = validated.overrideIp,
                displayName = displayNameDelegate.value,
                iconCatalogUrl = iconCatalogUrlDelegate.value,
                iconKey = iconKeyDelegate.value,
                bypassProxy = bypassProxyDelegate.value,
                username = usernameDelegate.value,
                password = passwordDelegate.value,
                setDisplayName = DisplayNameUpdate(delegate = displayNameDelegate),
                handleSuccess = SaveResultHandler(
                    isEdit = isEdit,
                    onDone = onDone,
                    testStateDelegate = testStateDelegate,
                    qrRefreshEpochDelegate = qrRefreshEpochDelegate,
                    opMessageDelegate = opMessageDelegate
                )
            )
        }
    }
}
