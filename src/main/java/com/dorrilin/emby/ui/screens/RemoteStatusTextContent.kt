/*
 * Shows one full-width line of TV status text, made by putting a fixed prefix before what
 * remoteSummary returns for the current RemoteConsoleState.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.data.RemoteConsoleState

internal class RemoteStatusTextContent(
    private val remoteConsoleState: State<RemoteConsoleState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading remoteConsoleState.value during composition makes this text recompose whenever
        // the state changes. The 0.86 alpha dims the onSurface colour slightly.
        Text(
            text = "电视状态: ${remoteSummary(remoteConsoleState.value)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.86f),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}
