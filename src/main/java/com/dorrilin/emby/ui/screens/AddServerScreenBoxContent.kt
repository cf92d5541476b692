/*
 * Lays out the body of the add/edit server screen as a row: a LAN pairing panel of clamped width
 * on the left and a connection form filling the rest on the right. Every form value lives in a
 * MutableState owned by the caller. The form reads the current values and writes back through
 * small remembered setter lambdas. The test and save actions are built by onTestConnection and
 * onSaveServer from those same state objects. Save also gets the edit flag, the QR refresh
 * counter, the message state and the onDone callback.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.ParsedServerAddressInput
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.ui.UiState

import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineScope

/**
 * Stateless apart from remember: all state is hoisted to the caller and passed in as MutableState
 * or State objects, so this function only reads values and hands out writers. The long parameter
 * list is therefore intentional and suppressed for the lint check.
 */
@Composable
@Suppress("LongParameterList")
private fun AddServerScreenBoxContent(
    boxScope: BoxWithConstraintsScope,
    tightLayout: Boolean,
    rowGap: Dp,
    shape: RoundedCornerShape,
    panelPad: Dp,
    lanQrUrl: String?,
    lanStatus: String,
    formGap: Dp,
    chipPad: Dp,
    displayName: androidx.compose.runtime.MutableState<String>,
    scheme: androidx.compose.runtime.MutableState<String>,
    port: androidx.compose.runtime.MutableState<String>,
    host: androidx.compose.runtime.MutableState<String>,
    path: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    firstFocus: FocusRequester,
    activeInputFieldId: androidx.compose.runtime.MutableState<String?>,
    normalizeHostInput: () -> ParsedServerAddressInput,
    keyboardController: SoftwareKeyboardController?,
    actionPad: Dp,
    isEdit: Boolean,
    opMessage: androidx.compose.runtime.MutableState<String?>,
    testState: androidx.compose.runtime.MutableState<UiState<String?>>,
    scope: CoroutineScope,
    overrideIp: androidx.compose.runtime.MutableState<String?>,
    container: AppContainer,
    settings: androidx.compose.runtime.State<AppSettings>,
    bypassProxy: androidx.compose.runtime.MutableState<Boolean>,
    existing: StoredServer?,
    iconCatalogUrl: androidx.compose.runtime.MutableState<String?>,
    iconKey: androidx.compose.runtime.MutableState<String?>,
    onDone: () -> Unit,
    qrRefreshEpoch: androidx.compose.runtime.MutableState<Int>,
) {
    // The pairing panel takes a share of the available width, clamped to a fixed range.
    val leftW = if (tightLayout) {
        (boxScope.maxWidth * 0.29f).coerceIn(270.dp, 360.dp)
    } else {
        (boxScope.maxWidth * 0.31f).coerceIn(300.dp, 420.dp)
    }
    // Children sit side by side with rowGap between them and are aligned to the top, so panels of
    // different natural height start on the same line.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(rowGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Width comes from leftW. With maxWidth 1000dp and tightLayout, 1000 × 0.29 = 290dp, which
        // is inside 270–360 and is kept. With maxWidth 800dp and the normal layout, 800 × 0.31 =
        // 248dp, which is raised to the 300dp floor. lanQrUrl may be null, and the panel receives
        // it unchanged as qrContent.
        LanPairPanel(
            modifier = Modifier
                .width(leftW)
                .fillMaxHeight(),
            shape = shape,
            panelPadding = panelPad,
            qrContent = lanQrUrl,
            statusText = lanStatus,
            compact = tightLayout,
        )
        // weight(1f) gives this column all the width left after leftW and the rowGap spacing, so
        // only the form shrinks or grows when the screen width changes.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(rowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each on* setter is wrapped in remember keyed on its MutableState, so the same lambda
            // instance survives recompositions until a different state object is passed in.
            // testing is true only while testState holds UiState.Loading. The save label switches
            // on isEdit between the edit and add wording. The scheme handler is keyed on the
            // scheme, port and host states, so it is rebuilt if any of the three objects changes.
            ServerConnectionPanel(
                shape = shape,
                panelPadding = panelPad,
                formGap = formGap,
                chipPadding = chipPad,
                modifier = Modifier.fillMaxSize(),
                displayName = displayName.value,
                onDisplayName = remember(displayName) { { value: String -> displayName.value = value } },
                scheme = scheme.value,
                onScheme = remember(scheme, port, host) { schemeChangeHandler(scheme, port, host) },
                host = host.value,
                onHost = remember(host) { { value: String -> host.value = value } },
                port = port.value,
                onPort = remember(port) { { value: String -> port.value = value } },
                pathPrefix = path.value,
                onPathPrefix = remember(path) { { value: String -> path.value = value } },
                user = username.value,
                onUser = remember(username) { { value: String -> username.value = value } },
                pass = password.value,
                onPass = remember(password) { { value: String -> password.value = value } },
                firstFocus = firstFocus,
                opMessage = opMessage.value,
                testState = testState.value,
                testing = testState.value is com.dorrilin.emby.ui.UiState.Loading,
                activeInputId = activeInputFieldId.value,
                onActiveInput = remember(activeInputFieldId) { { value: String? -> activeInputFieldId.value = value } },
                onInputFocus = remember(normalizeHostInput, activeInputFieldId, keyboardController) {
                    // Rebuilt only when normalizeHostInput, the keyboard controller or the
                    // active-field state changes identity; the handler gets the same three values
                    // that the test and save actions also receive.
                    inputFocusHandler(normalizeHostInput, keyboardController, activeInputFieldId)
                },
                onTestConnection = onTestConnection(
                    normalizeHostInput = normalizeHostInput,
                    keyboardController = keyboardController,
                    scope = scope,
                    activeInputFieldId = activeInputFieldId,
                    overrideIp = overrideIp,
                    testState = testState,
                    container = container,
                    settings = settings,
                    displayName = displayName,
                    bypassProxy = bypassProxy,
                ),
                onSave = onSaveServer(
                    normalizeHostInput = normalizeHostInput,
                    keyboardController = keyboardController,
                    scope = scope,
                    activeInputFieldId = activeInputFieldId,
                    overrideIp = overrideIp,
                    testState = testState,
                    container = container,
                    existing = existing,
                    settings = settings,
                    displayName = displayName,
                    iconCatalogUrl = iconCatalogUrl,
                    iconKey = iconKey,
                    bypassProxy = bypassProxy,
                    username = username,
                    password = password,
                    isEdit = isEdit,
                    onDone = onDone,
                    qrRefreshEpoch = qrRefreshEpoch,
                    opMessage = opMessage,
                ),
                actionPadding = actionPad,
                saveLabel = if (isEdit) "保存服务器" else "添加服务器",
                compact = tightLayout,
            )
        }
    }
}
