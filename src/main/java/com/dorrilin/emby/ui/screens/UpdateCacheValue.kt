/*
 * Writes the given stepped value into maxCacheMb of the stored settings.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun updateCacheValue(container: AppContainer, stepped: Int) {
    container.prefs.update { it.copy(maxCacheMb = stepped) }
}
