// Stand-in for the libass binding of io.github.peerless2012:ass-media: only the members the app
// calls. It parses nothing and renders no image, so a direct ASS overlay draws nothing.
package io.github.peerless2012.ass

import android.graphics.Bitmap

class Ass {
    fun createTrack(): AssTrack = AssTrack()

    fun createRender(): AssRender = AssRender()
}

class AssTrack {
    val width: Int? = null
    val height: Int? = null

    fun readBuffer(data: ByteArray) = Unit
}

class AssRender {
    fun setTrack(track: AssTrack) = Unit

    fun setStorageSize(width: Int, height: Int) = Unit

    fun setFrameSize(width: Int, height: Int) = Unit

    fun renderFrame(timeMs: Long, force: Boolean): AssFrame = AssFrame(changed = 0, images = null)
}

class AssFrame(val changed: Int, val images: Array<AssTex>?)

class AssTex(val bitmap: Bitmap, val x: Float, val y: Float)
