package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.emby.BaseItemDto

private suspend fun persistAllViewsDisabled(
    allViews: List<BaseItemDto>,
    disabledViewIds: Set<String>,
    container: AppContainer,
    server: StoredServer,
) {
    // Returns on empty input first, because all() over an empty list would count as every view
    // disabled.
    if (allViews.isEmpty() || disabledViewIds.isEmpty()) return
    if (!allViews.all { it.id in disabledViewIds }) return

    container.prefs.update(server.serverSettingsUpdate())
}
