/*
 * Lays out the add or edit server screen for TV as a top bar followed by either a not-found notice
 * or the full server form. The available height and the TV metrics choose a compact or normal set
 * of gaps, padding and corner sizes. Those sizes, every field state, the scope, the container and
 * the callbacks go unchanged to AddServerFormContent. This layer only reads isEdit and existing to
 * pick a branch and never writes any state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.ParsedServerAddressInput
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.focusSafeInset
import kotlinx.coroutines.CoroutineScope

/**
 * The BoxWithConstraintsScope receiver supplies maxHeight, which decides compact mode, so this can
 * only be called inside a BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.AddServerBoxContent(
    isEdit: Boolean,
    existing: StoredServer?,
    onDone: () -> Unit,
    lanQrUrl: String?,
    lanStatus: String?,
    displayNameState: MutableState<String>,
    schemeState: MutableState<String>,
    portState: MutableState<String>,
    hostState: MutableState<String>,
    pathState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    firstFocus: FocusRequester,
    activeInputFieldIdState: MutableState<String>,
    normalizeHostInput: () -> ParsedServerAddressInput,
    keyboardController: SoftwareKeyboardController?,
    opMessageState: MutableState<String?>,
    testState: MutableState<UiState<String?>>,
    scope: CoroutineScope,
    overrideIpState: MutableState<String>,
    container: AppContainer,
    settingsState: State<AppSettings>,
    bypassProxyState: MutableState<Boolean>,
    iconCatalogUrlState: MutableState<String>,
    iconKeyState: MutableState<String?>,
    qrRefreshEpochState: MutableState<Int>,
) {
    val tv = LocalTvMetrics.current
    // 可用高度不足 760dp 时使用紧凑布局
    val productionCompactTv = maxHeight < 760.dp
    // Compact mode cuts the row gap to 58% and clamps it: a rowGap of 20dp gives 11.6dp, while
    // 30dp gives 17.4dp and is capped at 13dp.
    val compactRowGap = if (productionCompactTv) (tv.rowGap * 0.58f).coerceIn(8.dp, 13.dp) else tv.rowGap
    // At scale 1 this gap is 4dp compact or 6dp normal; at scale 2 these become 8dp and 12dp, then
    // clamp to 6dp and 8dp.
    val compactGapXs = if (productionCompactTv) (4.dp * tv.scale).coerceIn(3.dp, 6.dp) else (6.dp * tv.scale).coerceIn(4.dp, 8.dp)
    // At scale 1.5, compact gives 15dp, clamped to 12dp, and normal gives 19.5dp, clamped to 16dp.
    val compactPadding = if (productionCompactTv) (10.dp * tv.scale).coerceIn(8.dp, 12.dp) else (13.dp * tv.scale).coerceIn(10.dp, 16.dp)
    // In compact mode the upper bound equals the base at scale 1, so the gap can only shrink:
    // scale 0.5 gives 4.5dp, raised to 6dp.
    val compactFieldGap = if (productionCompactTv) (9.dp * tv.scale).coerceIn(6.dp, 9.dp) else (12.dp * tv.scale).coerceIn(8.dp, 12.dp)
    // Same pattern, so any scale at or above 1 gives exactly 8dp compact or 10dp normal.
    val compactSectionGap = if (productionCompactTv) (8.dp * tv.scale).coerceIn(6.dp, 8.dp) else (10.dp * tv.scale).coerceIn(8.dp, 10.dp)
    // Depends only on scale and is shared by the not-found card and the form's inner shape.
    val compactCardRadius = (18.dp * tv.scale).coerceIn(14.dp, 22.dp)
    // Horizontal padding is zero, so the content spans the box's full width, and only the vertical
    // focus-safe inset is added.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = 0.dp,
                vertical = tv.focusSafeInset
            ),
        verticalArrangement = Arrangement.spacedBy(compactRowGap)
    ) {
        AddServerTopBar(
            title = if (isEdit) "编辑服务器" else "添加服务器",
            subtitle = "扫码或手动添加",
            compactTv = productionCompactTv
        )
        // Only edit mode without a stored server shows the message and a back button wired to
        // onDone. Adding a server, where existing is also null, falls through to the form.
        if (isEdit && existing == null) {
            Surface(
                shape = RoundedCornerShape(compactCardRadius),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f)
            ) {
                Column(
                    modifier = Modifier.padding(compactPadding),
                    verticalArrangement = Arrangement.spacedBy(compactFieldGap)
                ) {
                    Text(text = "该服务器配置不存在或已被删除。", style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text(text = "返回") }
                }
            }
        } else {
            // weight(1f) gives the form the height left after the top bar and row gaps, and the
            // nested box lets the form measure against that reduced space.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                AddServerFormContent(
                    productionCompactTv = productionCompactTv,
                    compactRowGap = compactRowGap,
                    innerShape = RoundedCornerShape(compactCardRadius),
                    compactPadding = compactPadding,
                    lanQrUrl = lanQrUrl,
                    lanStatus = lanStatus,
                    compactGapXs = compactGapXs,
                    compactSectionGap = compactSectionGap,
                    displayNameState = displayNameState,
                    schemeState = schemeState,
                    portState = portState,
                    hostState = hostState,
                    pathState = pathState,
                    usernameState = usernameState,
                    passwordState = passwordState,
                    firstFocus = firstFocus,
                    activeInputFieldIdState = activeInputFieldIdState,
                    normalizeHostInput = normalizeHostInput,
                    keyboardController = keyboardController,
                    compactFieldGap = compactFieldGap,
                    isEdit = isEdit,
                    opMessageState = opMessageState,
                    testState = testState,
                    scope = scope,
                    overrideIpState = overrideIpState,
                    container = container,
                    settingsState = settingsState,
                    bypassProxyState = bypassProxyState,
                    existing = existing,
                    iconCatalogUrlState = iconCatalogUrlState,
                    iconKeyState = iconKeyState,
                    onDone = onDone,
                    qrRefreshEpochState = qrRefreshEpochState
                )
            }
        }
    }
}
