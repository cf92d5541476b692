/*
 * Clears this server's disabled-view entry from the stored settings when every one of its views is
 * disabled. In any other case the stored settings are left unchanged.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.emby.BaseItemDto

internal suspend fun persistAllViewsDisabled(
    allViews: List<BaseItemDto>,
    disabledViewIds: Set<String>,
    container: AppContainer,
    server: StoredServer,
) {
    // The guard is needed because all() is true on an empty list.
    if (allViews.isEmpty() || disabledViewIds.isEmpty()) return
    // For example, views A and B with disabled {A, B} clear the entry, but disabled {A} returns
    // here.
    if (!allViews.all { it.id in disabledViewIds }) return

    container.prefs.update(server.serverSettingsUpdate())
}

// Drops this server's disabled views, so every one of its views shows again.
private fun StoredServer.serverSettingsUpdate(): (AppSettings) -> AppSettings = { cur ->
    cur.copy(carouselDisabledViewsByServer = cur.carouselDisabledViewsByServer - id)
}
