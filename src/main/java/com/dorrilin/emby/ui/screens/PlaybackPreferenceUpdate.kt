/*
 * Builds the next series playback preference by copying the current one with a fresh timestamp and
 * the chosen media source.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.SeriesMediaSourcePreference
import com.dorrilin.emby.data.SeriesPlaybackPreference

internal class PlaybackPreferenceUpdate(
    private val mediaSourcePreference: SeriesMediaSourcePreference,
) : (SeriesPlaybackPreference?) -> SeriesPlaybackPreference {
    /**
     * A null current falls back to a default SeriesPlaybackPreference, so a first update still
     * yields a complete preference.
     */
    override fun invoke(current: SeriesPlaybackPreference?): SeriesPlaybackPreference =
        (current ?: SeriesPlaybackPreference()).copy(
            updatedAtEpochMs = System.currentTimeMillis(),
            mediaSource = mediaSourcePreference,
        )
}
