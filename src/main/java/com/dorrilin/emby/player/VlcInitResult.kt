/*
 * Holds a LibVLC creation outcome: the instance or null, its options, and any error.
 */
package com.dorrilin.emby.player

import org.videolan.libvlc.LibVLC

internal data class VlcInitResult(
    val libVlc: LibVLC?,
    val options: List<String>,
    val error: Throwable?,
)
