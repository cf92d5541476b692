/*
 * Serializable VLC decode choice, written as "hardware" or "software" through its serial names.
 */
package com.dorrilin.emby.player

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VlcDecodeMode {
    @SerialName("hardware")
    HARDWARE,

    @SerialName("software")
    SOFTWARE,
}
