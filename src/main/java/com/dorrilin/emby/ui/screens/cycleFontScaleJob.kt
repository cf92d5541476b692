/*
 * Suspends while container.prefs.update applies CycleFontScaleUpdate to the stored settings.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleFontScaleJob(container: AppContainer) {
    container.prefs.update(CycleFontScaleUpdate)
}
