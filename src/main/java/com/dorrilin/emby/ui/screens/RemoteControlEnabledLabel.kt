/*
 * Shows one of two fixed label strings, chosen by whether remote control is currently enabled.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RemoteControlEnabledLabel(private val remoteEnabled: Boolean) {
    @Composable
    operator fun invoke() {
        Text(text = if (remoteEnabled) "关闭常驻" else "开启常驻")
    }
}
