package com.dorrilin.emby.player

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Playback backend, serialized as "exo" or "vlc".
 */
@Serializable
enum class PlayerEngine {
    /**
     * Changing these serial names breaks decoding of values serialized earlier.
     */
    @SerialName("exo") EXO,
    @SerialName("vlc") VLC,
}
