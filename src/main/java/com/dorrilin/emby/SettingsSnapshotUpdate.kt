/*
 * Applies new settings by updating the container's settings snapshot, then pruning scoped caches
 * against those same settings.
 */
package com.dorrilin.emby

import com.dorrilin.emby.data.AppSettings

private class SettingsSnapshotUpdate(private val container: AppContainer) {
    suspend operator fun invoke(settings: AppSettings) {
        container.updateSettingsSnapshot(settings)
        container.maybePruneScopedCaches(settings)
    }
}
