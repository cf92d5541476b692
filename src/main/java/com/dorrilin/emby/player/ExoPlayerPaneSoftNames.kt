/*
 * Function object that returns a MediaCodecInfo's codec name as a CharSequence.
 */
package com.dorrilin.emby.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

internal object ExoPlayerPaneSoftNames : (MediaCodecInfo) -> CharSequence {
    override fun invoke(it: MediaCodecInfo): CharSequence {
        return it.name
    }
}
