/*
 * Marks a remembered series subtitle choice as subtitles-off or a specific track; kotlinx
 * serialization stores constants by name, so renaming them breaks saved values.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
enum class SeriesSubtitlePreferenceMode {
    OFF,
    TRACK,
}
