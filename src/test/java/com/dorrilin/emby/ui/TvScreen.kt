package com.dorrilin.emby.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity

/**
 * Makes the activity's window a TV's: never in touch mode, and drawn on each traversal into the
 * returned screen (with native graphics the view root does not draw, and Compose places its
 * content in the draw pass). Call it on the main thread.
 */
internal fun ComponentActivity.drawOnEachTraversalAsATv(): Bitmap {
    val root = window.decorView
    root.viewRootImpl.touchModeChanged(false)
    val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(screen)
    root.viewTreeObserver.addOnPreDrawListener { root.draw(canvas); true }
    return screen
}
