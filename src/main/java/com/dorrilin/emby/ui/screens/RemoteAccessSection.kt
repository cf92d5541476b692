/*
 * Renders the remote-access block of a settings column: two status tiles, a console status panel,
 * the portal's landing URL when one exists, and three action cards. Display values are read from
 * the State holders passed in. The enabled flag and token are MutableState holders that the action
 * cards write, and recomposition then updates the tiles and the toggle label. Saving runs in
 * coroutines on the given scope through container.prefs, so the in-memory state changes first and
 * the save follows it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.RemoteConsoleState
import com.dorrilin.emby.data.RemotePortalState
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.tv.TvMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The ColumnScope receiver lets the caller's Column stack these rows. The caller owns every state
 * holder, so this section only reads and writes them.
 */
@Composable
internal fun ColumnScope.RemoteAccessSection(
    tv: TvMetrics,
    remotePortalState: State<RemotePortalState>,
    remoteEnabled: MutableState<Boolean>,
    remoteToken: MutableState<String>,
    remoteConsoleState: State<RemoteConsoleState>,
    scope: CoroutineScope,
    container: AppContainer,
    showRemoteDialog: MutableState<Boolean>,
) {
        // Both tiles use weight 1f, so they split the row width equally whatever their text
        // length.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(tv.itemGap), verticalAlignment = Alignment.Top) {
            // The running flag picks the headline, and the portal's status string appears as the
            // tile's detail line.
            SettingsMetricTile("服务状态", if (remotePortalState.value.running) "运行中" else "未开启", remotePortalState.value.status, Modifier.weight(1f))
            // The token goes through maskRemoteToken before it is displayed, so the full value is
            // not rendered here.
            SettingsMetricTile("常驻", if (remoteEnabled.value) "开启" else "关闭", maskRemoteToken(remoteToken.value), Modifier.weight(1f))
        }
        // RemoteStatusTextContent returns a composable lambda, and the trailing () invokes it
        // inside the Surface's content slot.
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f), content = { RemoteStatusTextContent(remoteConsoleState)() })
        // The URL line appears only when landingUrl is non-null and non-blank. Anything past two
        // lines is cut with an ellipsis.
        remotePortalState.value.landingUrl?.takeIf(String::isNotBlank)?.let { url -> Text(text = url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(tv.itemGap), verticalAlignment = Alignment.Top) {
            // Reuses any non-blank token, so opening the remote never replaces a working one. The
            // dialog opens without waiting for the prefs update to finish.
            FocusCard(RemoteEnableAction(scope, remoteToken, remoteEnabled, container, showRemoteDialog), Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.52f),
                focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f),
                contentPadding = 0.dp) {
                Text("打开遥控")
            }
            // The state is flipped before saving, so the label below switches right away. Turning
            // access off keeps the token and stops the portal.
            FocusCard(RemoteToggleAction(scope, remoteEnabled, remoteToken, container), Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.44f),
                focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.66f),
                contentPadding = 0.dp, content = { RemoteEnabledLabel(remoteEnabled)() })
            // Issues a fresh token, enables remote access and persists both.
            FocusCard({
                // A random UUID has 36 characters, and removing its four dashes leaves a
                // 32-character hex token. Both holders are set before the coroutine is launched,
                // so the tiles update even while the save is still pending.
                val next = UUID.randomUUID().toString().replace("-", ""); remoteEnabled.value = true; remoteToken.value = next; scope.launch { container.prefs.update(SetRemoteTokenUpdate(next)) }
            }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.44f),
                focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.66f),
                contentPadding = 0.dp) {
                Text("重置令牌")
            }
        }
}
