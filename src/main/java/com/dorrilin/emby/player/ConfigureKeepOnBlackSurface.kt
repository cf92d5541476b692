/*
 * Gives an existing view a black background and keeps the screen awake while it is shown.
 */
package com.dorrilin.emby.player

import android.view.View

internal object ConfigureKeepOnBlackSurface : (View) -> Unit {
    override fun invoke(view: View) {
        view.setBackgroundColor(android.graphics.Color.BLACK)
        view.keepScreenOn = true
    }
}
