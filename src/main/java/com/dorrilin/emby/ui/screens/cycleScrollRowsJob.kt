/*
 * Suspends while container.prefs.update applies CycleScrollRowsUpdate to the stored settings.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun cycleScrollRowsJob(container: AppContainer) {
    container.prefs.update(CycleScrollRowsUpdate)
}
