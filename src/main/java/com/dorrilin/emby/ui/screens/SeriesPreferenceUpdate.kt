/*
 * Settings transform handed to prefs.update. Given the current AppSettings, it returns the result
 * of withSeriesPlaybackPreference for its stored key and preference.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.SeriesPlaybackPreference

internal class SeriesPreferenceUpdate(
    private val key: String,
    private val nextPreference: SeriesPlaybackPreference,
) : Function1<AppSettings, AppSettings> {
    override fun invoke(cur: AppSettings): AppSettings =
        cur.withSeriesPlaybackPreference(key, nextPreference)
}
