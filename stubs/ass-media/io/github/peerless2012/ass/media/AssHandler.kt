// Stand-in for io.github.peerless2012:ass-media (libass subtitles for Media3), which no registry
// here serves: only the members the app calls. It renders nothing; ASS tracks play as plain text.
package io.github.peerless2012.ass.media

import androidx.media3.exoplayer.ExoPlayer
import io.github.peerless2012.ass.media.type.AssRenderType

class AssHandler(val renderType: AssRenderType) {
    fun init(player: ExoPlayer) = Unit

    fun setVideoSize(width: Int, height: Int) = Unit
}
