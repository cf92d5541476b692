/*
 * Builds a new plain view with a black background that keeps the screen awake for as long as it is
 * visible.
 */
package com.dorrilin.emby.player

import android.content.Context
import android.view.View

internal object CreateKeepOnBlackSurface : (Context) -> View {
    override fun invoke(ctx: Context): View {
        return View(ctx).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            keepScreenOn = true
        }
    }
}
