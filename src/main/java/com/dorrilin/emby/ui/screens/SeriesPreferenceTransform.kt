/*
 * Applies a caller's transform to one series playback preference. It updates the in-session map at
 * once and saves the result to prefs in a launched coroutine. Session entries take priority over
 * stored settings, so an edit shows before persistence finishes.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.SeriesPlaybackPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesPreferenceTransform(
    private val settings: AppSettings,
    private val scope: CoroutineScope,
    private val inSessionSeriesPlaybackPreferences: MutableState<Map<String, SeriesPlaybackPreference>>,
    private val container: AppContainer,
) : Function2<String, (SeriesPlaybackPreference?) -> SeriesPlaybackPreference, Unit> {
    override fun invoke(
        key: String,
        transform: (SeriesPlaybackPreference?) -> SeriesPlaybackPreference,
    ) {
        // The session entry wins. The stored settings are consulted only when the session map
        // lacks the key, and the transform may receive null.
        val current = getInSessionSeriesPlaybackPreferences(this.inSessionSeriesPlaybackPreferences)[key]
            ?: settings.seriesPlaybackPreferenceByKey[key]
        val next = transform(current)
        // Adding the pair to a freshly read map produces a new map: the key's entry is replaced
        // and the other keys are kept.
        setInSessionSeriesPlaybackPreferences(
            inSessionSeriesPlaybackPreferences,
            getInSessionSeriesPlaybackPreferences(inSessionSeriesPlaybackPreferences) + (key to next),
        )
        // The save is not awaited, so the session map can briefly hold values that are not yet
        // persisted.
        scope.launch { savePreference(container, key, next) }
    }
}
