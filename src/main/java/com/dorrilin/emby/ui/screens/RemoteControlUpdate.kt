/*
 * Stores the remote-control switch in prefs, stopping the portal after the update when it is
 * turned off.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

private suspend fun remoteControlUpdate(
    container: AppContainer,
    nextEnabled: Boolean,
    safeToken: String,
) {
    container.prefs.update { cur ->
        cur.copy(
            remoteControlEnabled = nextEnabled,
            remoteControlToken = when {
                // safeToken fills a blank token only on enabling; any stored token is kept.
                nextEnabled && cur.remoteControlToken.isBlank() -> safeToken
                else                        -> cur.remoteControlToken
            },
        )
    }
    // 关闭时同步停止服务
    if (!nextEnabled) container.stopRemoteControlPortal()
}
