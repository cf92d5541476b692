/*
 * Gives a passed view a black background and sets it to keep the screen on while shown.
 */
package com.dorrilin.emby.player

import android.view.View

internal object ConfigureKeepOnBlackView : (View) -> Unit {
    override fun invoke(view: View) {
        view.setBackgroundColor(android.graphics.Color.BLACK)
        view.keepScreenOn = true
    }
}
