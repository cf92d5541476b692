/*
 * Builds the pieces of a TV settings screen: a three-tile summary row, a cache-size slider stepped
 * with the D-pad, a titled section container, a tappable action row, and three modal dialogs for
 * phone remote control, a SOCKS5 proxy and a danmaku source. Spacing, padding and corner sizes
 * come from LocalTvMetrics, so the layout scales with the TV's metrics. Each dialog keeps editable
 * copies of its incoming values in remembered MutableState and hands those states to a separate
 * content composable, which reads and writes them. Results go back to the caller only through the
 * onSave, onDismiss, toggle and clear callbacks.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.data.RemoteConsoleState
import com.dorrilin.emby.data.RemotePortalState
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.buildQrCodeImage
import com.dorrilin.emby.ui.tv.LocalTvMetrics

/**
 * Shows the three summary tiles side by side. Each tile has weight(1f), so they split the row
 * width equally after the metrics.itemGap spacing between them.
 */
@Composable
fun SettingsOverviewRow(
    cacheLabel: String,
    decodeLabel: String,
    remoteLabel: String,
) {
    val metrics = LocalTvMetrics.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(metrics.itemGap),
        verticalAlignment = Alignment.Top,
    ) {
        SettingsMetricTile(
            title = "缓存",
            value = cacheLabel,
            helper = "本地资源上限",
            modifier = Modifier.weight(1f),
        )
        SettingsMetricTile(
            title = "解码",
            value = decodeLabel,
            helper = "Exo / VLC",
            modifier = Modifier.weight(1f),
        )
        SettingsMetricTile(
            title = "手机控制",
            value = remoteLabel,
            helper = "局域网遥控",
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun SettingsMetricTile(
    title: String,
    value: String,
    helper: String,
    modifier: Modifier = Modifier,
) {
    // The tile is wrapped in a FocusCard so D-pad focus can land on it like any other card. Focus
    // only raises the container alpha from 0.36 to 0.52, with no border, and contentPadding is 0
    // so the inner Column's 12/10 dp padding alone sets the inset.
    FocusCard(
        onClick = SettingsMetricTileNoOp,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        contentPadding = 0.dp,
        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.36f),
        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f),
        focusedBorderWidth = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.76f),
            )
            Text(
                text = value,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = helper,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f),
            )
        }
    }
}

@Composable
fun CacheStepSlider(
    value: Int,
    min: Int,
    max: Int,
    step: Int,
    onValueChange: (Int) -> Unit,
) {
    // Inputs are sanitized before use. For example, min=0, max=50, step=0 and value=80 give
    // safeMin=1, safeMax=50, safeStep=1 and clamped=50. The denominator is then 49 and progress is
    // 1.0.
    val safeMin = min.coerceAtLeast(1)
    val safeMax = max.coerceAtLeast(safeMin)
    val safeStep = step.coerceAtLeast(1)
    val clamped = value.coerceIn(safeMin, safeMax)
    // When min equals max, the range is 0. It is forced to 1 so the division cannot produce NaN,
    // and progress then stays 0.
    val denominator = (safeMax - safeMin).coerceAtLeast(1)
    val progress = ((clamped - safeMin).toFloat() / denominator.toFloat()).coerceIn(0f, 1f)

    FocusCard(
        onClick = CacheStepSliderLambda2,
        // D-pad left/right steps the value; other keys pass through.
        modifier = Modifier.onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only KeyDown is handled, so releasing the key does not step the value a second time.
            // Returning true consumes the press, so left and right change the value instead of
            // moving focus off the card.
            when (event.key) {
                Key.DirectionLeft -> {
                    // The callback gets the raw clamped - safeStep, which can fall outside the
                    // range. For example, clamped=1 with step 64 passes -63. This composable only
                    // clamps what it displays, so the caller decides whether to store the
                    // out-of-range value.
                    onValueChange(clamped - safeStep)
                    true
                }
                Key.DirectionRight -> {
                    onValueChange(clamped + safeStep)
                    true
                }
                else -> false
            }
        },
        contentPadding = 12.dp,
        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f),
        focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.62f),
        focusedBorderWidth = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "左右键调整",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.62f),
                        shape = RoundedCornerShape(999.dp),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill covers a fraction of the track equal to progress. For example, min 100,
                // max 500 and value 300 give 200/400 = 0.5, so half the track is filled. Progress
                // 0 gives a zero-width fill.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .height(8.dp)
                        .background(
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.88f),
                            shape = RoundedCornerShape(999.dp),
                        ),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The end labels show the sanitized bounds, not the raw min and max arguments, and
                // the centre label shows the clamped value.
                Text(
                    text = "${safeMin}MB",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.66f),
                )
                Text(
                    text = "${clamped}MB",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = "${safeMax}MB",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.66f),
                )
            }
        }
    }
}

@Composable
fun SettingsSectionCard(
    title: String,
    subtitle: String,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val metrics = LocalTvMetrics.current
    // Corner radius, padding and spacing scale with metrics.scale but are clamped. For example,
    // scale 1.5 gives 14 × 1.5 = 21 dp for the corner, which is cut to 18 dp. Scale 0.7 gives 9.8
    // dp, which is raised to 12 dp.
    Surface(
        shape = RoundedCornerShape((14f * metrics.scale).dp.coerceIn(12.dp, 18.dp)),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.64f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding((14f * metrics.scale).dp.coerceIn(12.dp, 18.dp)),
            verticalArrangement = Arrangement.spacedBy((11f * metrics.scale).dp.coerceIn(8.dp, 14.dp)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is optional. Without it, the title column starts at the left edge of
                // the card.
                if (icon != null) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                    ) {
                        icon()
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.74f),
                    )
                }
            }
            // The caller's content runs in this ColumnScope, so its children stack under the
            // header with the same scaled vertical spacing.
            content()
        }
    }
}

@Composable
fun SettingActionRow(
    title: String,
    value: String,
    supporting: String,
    onClick: () -> Unit,
    updateAvailable: Boolean,
) {
    // The title and supporting text are limited to one line with an ellipsis. Their column takes
    // the remaining weight, so long text cannot push the value label on the right out of view.
    FocusCard(
        onClick = onClick,
        contentPadding = 12.dp,
        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f),
        focusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.62f),
        focusedBorderWidth = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = supporting,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = value,
                style = MaterialTheme.typography.labelLarge,
                color = if (updateAvailable) Color(0xFF9ED8A8) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
            )
        }
    }
}

@Composable
fun RemoteControlQrDialog(
    portalState: RemotePortalState,
    remoteState: RemoteConsoleState,
    remoteEnabled: Boolean,
    remoteToken: String,
    onDismiss: () -> Unit,
    onToggleEnabled: () -> Unit,
    onRefreshToken: () -> Unit,
) {
    // The landing URL may be null or blank. In that case no QR image is built, and null is passed
    // on to the dialog content.
    val landingUrl = portalState.landingUrl
    val densityCtx = LocalDensity.current
    // The 260 dp QR size is converted to pixels once per density, so the bitmap matches the
    // screen's pixel scale.
    val qrSizePx = remember(densityCtx) { with(densityCtx) { 260.dp.roundToPx() } }
    // The QR bitmap is rebuilt only when the URL or the pixel size changes, not on every
    // recomposition of the dialog. It uses a white background with a dark foreground.
    val qrImage = remember(landingUrl, qrSizePx) {
        if (landingUrl.isNullOrBlank()) {
            null
        } else {
            buildQrCodeImage(
                content = landingUrl,
                sizePx = qrSizePx,
                background = Color.White,
                foreground = Color(0xFF0F1622),
            )
        }
    }
    // usePlatformDefaultWidth = false removes the platform's default dialog width. The Surface's
    // fillMaxWidth(0.76f), capped at 980 dp, then sets the width; for example, a 960 dp-wide
    // window gives about 730 dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.76f)
                .widthIn(max = 980.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
        ) {
            // All state and callbacks are forwarded unchanged. Toggling and refreshing the token
            // go through the caller's callbacks, so the dialog shows new values only after the
            // caller passes them back in.
            RemoteControlQrDialogContent(
                qrBitmap = qrImage,
                qrUrl = landingUrl,
                portalState = portalState,
                remoteEnabled = remoteEnabled,
                remoteToken = remoteToken,
                remoteState = remoteState,
                onToggleEnabled = onToggleEnabled,
                onRefreshToken = onRefreshToken,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
fun Socks5ProxyDialog(
    enabled: Boolean,
    host: String,
    portText: String,
    username: String,
    password: String,
    onDismiss: () -> Unit,
    onSave: (String, Int, String, String) -> Unit,
    onDisableAndClear: () -> Unit,
) {
    // Each edit buffer is keyed on its own incoming value. If the caller passes a new host, only
    // the host field resets to it and the user's edits there are lost; the other fields keep what
    // was typed.
    val editHost = remember(host) { mutableStateOf(host) }
    val editPort = remember(portText) { mutableStateOf(portText) }
    val editUsername = remember(username) { mutableStateOf(username) }
    val editPassword = remember(password) { mutableStateOf(password) }
    // Not keyed, so an error message survives changes to the incoming values. Apply sets or
    // clears it.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The width is 72% of the window, capped at 920 dp, because the platform default width is
        // switched off above.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .widthIn(max = 920.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f),
        ) {
            // The edit states are passed as MutableState rather than plain values, so the content
            // object reads and writes them directly. Saving goes through onSave with the host, an
            // Int port, the username and the password.
            Socks5ProxyDialogContent(
                enabled = enabled,
                editHost = editHost,
                editPort = editPort,
                editUser = editUsername,
                editPass = editPassword,
                error = errorMessage,
                onDismiss = onDismiss,
                onSave = onSave,
                onDisableAndClear = onDisableAndClear,
            ).Content()
        }
    }
}

@Composable
fun DanmakuSourceDialog(
    settings: DanmakuSourceSettings,
    onDismiss: () -> Unit,
    onSave: (DanmakuSourceSettings) -> Unit,
    onDisableAndClear: () -> Unit,
) {
    // Each field is copied into its own state, keyed on that one setting. A changed incoming field
    // resets only that field's edit, while the other edits in progress remain.
    val enabled = remember(settings.enabled) { mutableStateOf(settings.enabled) }
    val interfaceUrl = remember(settings.interfaceUrl) { mutableStateOf(settings.interfaceUrl) }
    val withRelated = remember(settings.withRelated) { mutableStateOf(settings.withRelated) }
    val autoLoadOnPlayback = remember(settings.autoLoadOnPlayback) { mutableStateOf(settings.autoLoadOnPlayback) }
    val chConvert = remember(settings.chConvert) { mutableStateOf(settings.chConvert) }
    // As in the proxy dialog, the error state is not keyed, so it survives changes to the incoming
    // settings.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The box fills the dialog window minus 40/28 dp of padding and centres the content. It
        // also exposes the available size through its scope.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp, vertical = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content call returns a function that is invoked with this BoxWithConstraints
            // scope. That gives the danmaku form access to the padded window's maxWidth and
            // maxHeight when it lays itself out.
            DanmakuSourceDialogContent(
                interfaceUrlState = interfaceUrl,
                enabledState = enabled,
                autoLoadState = autoLoadOnPlayback,
                withRelatedState = withRelated,
                chConvertState = chConvert,
                errorState = errorMessage,
                onDismiss = onDismiss,
                onSave = onSave,
                onDisableAndClear = onDisableAndClear,
            )(this)
        }
    }
}
