/*
 * Draws the SOCKS5 proxy part of a settings column as two rows. One row toggles the global proxy
 * through SocksProxyToggleAction, which gets the shared proxy state, scope and container. The
 * other row opens the proxy parameters dialog. Both rows read the same MutableState fields, so
 * they recompose when those values change.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorrilin.emby.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class SocksProxySectionContent(
    private val proxyAddressLabel: String,
    private val proxyConfigured: Boolean,
    private val socksProxyEnabled: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val showProxyDialog: MutableState<Boolean>,
    private val container: AppContainer,
    private val proxyPortInt: Int?,
    private val socksProxyHost: MutableState<String>,
    private val socksProxyUsername: MutableState<String>,
    private val socksProxyPassword: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        sectionScope: ColumnScope,
    ) {
        // A new toggle action is built on each recomposition and carries the current
        // proxyConfigured and proxyPortInt values. updateAvailable marks the row while the proxy
        // is on.
        SettingActionRow(
            title = "SOCKS5 全局代理",
            value = if (socksProxyEnabled.value) "已开启" else "已关闭",
            supporting = proxyAddressLabel,
            onClick = SocksProxyToggleAction(
                proxyConfigured = proxyConfigured,
                scope = scope,
                socksProxyEnabled = socksProxyEnabled,
                showProxyDialog = showProxyDialog,
                container = container,
                proxyPortInt = proxyPortInt,
                socksProxyHost = socksProxyHost,
                socksProxyUsername = socksProxyUsername,
                socksProxyPassword = socksProxyPassword,
            ),
            updateAvailable = socksProxyEnabled.value,
        )
        // With no username, the row notes that credentials are optional; otherwise it shows the
        // trimmed username. remember keeps one OpenProxyDialogAction across recompositions.
        SettingActionRow(
            title = "编辑代理参数",
            value = proxyAddressLabel,
            supporting = if (socksProxyUsername.value.isBlank()) "用户名和密码可选" else "用户: ${socksProxyUsername.value.trim()}",
            onClick = remember { OpenProxyDialogAction(showProxyDialog) },
            updateAvailable = proxyConfigured,
        )
    }
}

// Opens the proxy parameters dialog.
private class OpenProxyDialogAction(
    private val showProxyDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProxyDialog.value = true
    }
}
