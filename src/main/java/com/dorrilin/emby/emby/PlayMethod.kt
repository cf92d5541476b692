package com.dorrilin.emby.emby

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, which is the value Emby expects. The app always reports
 * DirectStream.
 */
@Serializable
enum class PlayMethod {
    DirectStream,
}
