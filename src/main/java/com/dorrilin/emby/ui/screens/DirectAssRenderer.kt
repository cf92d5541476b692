/*
 * Draws ASS subtitles from a file at a given playback time. The constructor loads the file and
 * binds its track to a renderer. updateViewport sets the sizes, and renderFrame draws the frame.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.unit.IntSize

import io.github.peerless2012.ass.Ass
import io.github.peerless2012.ass.AssFrame
import io.github.peerless2012.ass.AssRender
import io.github.peerless2012.ass.AssTrack

import java.io.File

internal class DirectAssRenderer(filePath: String) {
    private val ass = Ass()
    private val track: AssTrack = ass.createTrack()
    private val render: AssRender = ass.createRender()

    init {
        // Reads the whole file into memory at once; a missing or unreadable file makes the
        // constructor throw.
        track.readBuffer(File(filePath).readBytes())
        render.setTrack(track)
    }

    fun updateViewport(size: IntSize) {
        // A zero or negative width or height leaves the earlier sizes in place.
        if (size.width <= 0 || size.height <= 0) return

        // The track's own script resolution wins; the viewport size is the fallback.
        render.setStorageSize(
            track.width?.takeIf { it > 0 } ?: size.width,
            track.height?.takeIf { it > 0 } ?: size.height,
        )
        render.setFrameSize(size.width, size.height)
    }

    /**
     * Negative positions are clamped to zero; for example, -200 renders at time 0.
     */
    fun renderFrame(positionMs: Long): AssFrame = render.renderFrame(positionMs.coerceAtLeast(0L), false)
}
