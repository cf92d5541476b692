/*
 * Suspends while container.prefs.update applies CycleOpacityUpdate to the stored settings.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleOpacityJob(container: AppContainer) {
    container.prefs.update(CycleOpacityUpdate)
}
