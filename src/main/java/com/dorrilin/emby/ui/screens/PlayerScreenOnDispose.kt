/*
 * Disposal result for a DisposableEffect that turns keep-screen-on off in two places: the view
 * flag, and the window flag when an activity is present.
 */
package com.dorrilin.emby.ui.screens

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class PlayerScreenOnDispose(
    private val scope: DisposableEffectScope,
    private val view: View,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Each clear runs in its own runCatching, so a failure on the view still lets the window
        // flag be cleared and dispose does not throw. A null activity skips the window step.
        runCatching { view.keepScreenOn = false }
        runCatching { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
