/*
 * Reads the settings state once and passes that snapshot to the container's remote control portal
 * sync.
 */
package com.dorrilin.emby.ui

import androidx.compose.runtime.State
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings

internal suspend fun AppNavSyncRemoteControl(container: AppContainer, settings: State<AppSettings>) {
    container.syncRemoteControlPortal(settings.value)
}
