/*
 * Copies a LAN server draft into the add-server screen's Compose state holders, then posts a fixed
 * status message. applyDraft receives one callback per field. Seven of them are
 * AddServerLanDraftApply wrapper objects around text states, and four are inline lambdas that
 * assign the value directly.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.data.LanServerDraft

suspend fun applyLanDraft(
    draft: LanServerDraft,
    displayName: MutableState<String>,
    scheme: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    path: MutableState<String>,
    overrideIp: MutableState<String>,
    iconCatalogUrl: MutableState<String>,
    iconKey: MutableState<String>,
    bypassProxy: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    opMessage: MutableState<String>,
) {
    // Override IP, icon catalog URL, icon key and bypass-proxy are written straight from the
    // callback argument. The other fields go through their wrapper objects.
    applyDraft(
        draft = draft,
        onDisplayName = AddServerLanDraftApplyDisplayName(displayName),
        onScheme = AddServerLanDraftApplyScheme(scheme),
        onHost = AddServerLanDraftApplyHost(host),
        onPort = AddServerLanDraftApplyPort(port),
        onPath = AddServerLanDraftApplyPath(path),
        onOverrideIp = { overrideIp.value = it },
        onIconCatalogUrl = { iconCatalogUrl.value = it },
        onIconKey = { iconKey.value = it },
        onBypassProxy = { bypassProxy.value = it },
        onUsername = AddServerLanDraftApplyUsername(username),
        onPassword = AddServerLanDraftApplyPassword(password),
    )
    // This is set only after applyDraft returns, so it follows the field updates. If applyDraft
    // throws, no message is set.
    opMessage.value = "扫码配置已填入"
}
