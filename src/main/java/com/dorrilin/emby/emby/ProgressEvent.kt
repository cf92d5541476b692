package com.dorrilin.emby.emby

import kotlinx.serialization.Serializable

/**
 * Sent as EventName in a progress report, by constant name.
 */
@Serializable
enum class ProgressEvent {
    TimeUpdate,
    Pause,
    Unpause,
    AudioTrackChange,
    SubtitleTrackChange,
    QualityChange,
}
