/*
 * Suspends while container.prefs.update applies CycleTopRowsUpdate to the stored settings.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleTopRowsJob(container: AppContainer) {
    container.prefs.update(CycleTopRowsUpdate)
}
