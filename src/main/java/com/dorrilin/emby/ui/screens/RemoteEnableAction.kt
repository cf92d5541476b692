/*
 * Turns remote control on: it keeps a non-blank current token or makes a new one, sets the UI
 * state at once, and saves the flag and token to prefs in a coroutine. The remote dialog opens
 * without waiting for that save.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoteEnableAction(
    private val scope: CoroutineScope,
    private val remoteToken: MutableState<String>,
    private val remoteEnabled: MutableState<Boolean>,
    private val container: AppContainer,
    private val showRemoteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A random UUID has its four dashes removed, so a new token is 32 hex characters; a
        // non-blank existing token is reused.
        val nextToken = remoteToken.value.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "")
        remoteEnabled.value = true
        remoteToken.value = nextToken
        scope.launch {
            container.prefs.update {
                it.copy(
                    remoteControlEnabled = true,
                    remoteControlToken = it.remoteControlToken.ifBlank { nextToken },
                )
            }
        }
        showRemoteDialog.value = true
    }
}
