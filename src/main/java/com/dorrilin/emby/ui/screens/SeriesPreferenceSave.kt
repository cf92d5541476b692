/*
 * Persists one series playback preference by passing prefs.update a SeriesPreferenceUpdate for the
 * given key.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.SeriesPlaybackPreference

internal suspend fun savePreference(
    container: AppContainer,
    key: String,
    nextPreference: SeriesPlaybackPreference,
) {
    container.prefs.update(SeriesPreferenceUpdate(key, nextPreference))
}
