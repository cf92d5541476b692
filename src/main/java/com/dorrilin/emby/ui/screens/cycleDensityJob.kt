/*
 * Suspends while container.prefs.update applies CycleDensityUpdate to the stored settings.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleDensityJob(container: AppContainer) {
    container.prefs.update(CycleDensityUpdate)
}
