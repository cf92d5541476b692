/*
 * Creates a fresh blank view, painted black, that keeps the screen on while visible.
 */
package com.dorrilin.emby.player

import android.content.Context
import android.view.View

internal object CreateKeepOnBlackView : (Context) -> View {
    override fun invoke(ctx: Context): View {
        return View(ctx).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            keepScreenOn = true
        }
    }
}
