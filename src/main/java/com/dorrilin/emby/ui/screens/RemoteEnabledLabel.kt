/*
 * Draws the label for the remote toggle button: the off wording while remoteEnabled is true and
 * the on wording otherwise, recomposing when that state changes.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RemoteEnabledLabel(
    private val remoteEnabled: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (remoteEnabled.value) "关闭常驻" else "开启常驻", style = MaterialTheme.typography.labelLarge)
    }
}
