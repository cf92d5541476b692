/*
 * Flips remote control on or off. The UI flags change first; a coroutine then saves the new flag
 * to prefs and, only when turning off, stops the remote control portal after that save.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoteToggleAction(
    private val scope: CoroutineScope,
    private val remoteEnabled: MutableState<Boolean>,
    private val remoteToken: MutableState<String>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        val nextEnabled = !remoteEnabled.value
        val nextToken = remoteToken.value.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "")
        remoteEnabled.value = nextEnabled
        // The displayed token is replaced only when enabling, so turning off leaves remoteToken as
        // it was.
        if (nextEnabled) {
            remoteToken.value = nextToken
        }
        scope.launch {
            container.prefs.update {
                it.copy(
                    remoteControlEnabled = nextEnabled,
                    remoteControlToken = if (nextEnabled && it.remoteControlToken.isBlank()) nextToken else it.remoteControlToken,
                )
            }
            if (!nextEnabled) {
                container.stopRemoteControlPortal()
            }
        }
    }
}
