/*
 * When its Compose effect is disposed, restores the activity's window color mode to the value
 * captured before, logged with the reason "restore".
 */
package com.dorrilin.emby.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class WindowColorRestoreEffect(
    private val initialWindowColorMode: Int?,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // If no initial mode was captured (null), the mode falls back to COLOR_MODE_DEFAULT.
        setWindowColorMode(activity, initialWindowColorMode ?: ActivityInfo.COLOR_MODE_DEFAULT, reason = "restore")
    }
}
