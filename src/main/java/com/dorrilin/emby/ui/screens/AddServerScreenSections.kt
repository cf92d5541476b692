/*
 * Builds the Compose sections of an add-server screen for D-pad (TV-style) navigation: a header
 * bar, a panel showing a LAN pairing QR code with a status line, and a connection form with test
 * and save actions. Each section picks a compact layout, either from forceCompact or from the
 * height it is given. The form keeps no state of its own: every value comes in as a parameter and
 * every change goes out through a callback. Its text fields share one active field id owned by the
 * caller, so a field is read-only until D-pad center or Enter requests edit mode. Edit mode ends
 * on Done, Back/Escape or loss of focus. While operationInFlight is true, every field and button
 * in the form receives enabled = false.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.buildQrCodeImage
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * When compact is true the bar uses a smaller corner radius, padding, line spacing and typography;
 * otherwise it uses the larger values.
 */
@Composable
fun AddServerTopBar(
    title: String,
    subtitle: String,
    compact: Boolean
) {
    // The same shape is used for the Surface and for the border, so the outline follows the
    // rounded corners exactly.
    val shape = RoundedCornerShape(if (compact) 12.dp else 16.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.66f),
        tonalElevation = 0.dp
    ) {
        // The border comes before padding in the modifier chain, so the outline sits at the
        // Surface edge and the padding insets the text from it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f), shape)
                .padding(
                    horizontal = if (compact) 14.dp else 18.dp,
                    vertical = if (compact) 7.dp else 11.dp
                ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 1.dp else 3.dp)
        ) {
            Text(
                text = title,
                style = if (compact) {
                    MaterialTheme.typography.headlineSmall
                } else {
                    MaterialTheme.typography.headlineMedium
                }
            )
            // The subtitle is limited to one ellipsized line, so a long subtitle cannot make the
            // bar taller.
            Text(
                text = subtitle,
                style = if (compact) {
                    MaterialTheme.typography.bodySmall
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shows a QR image for qrUrl with the status text below it. While qrUrl is null or blank, it shows
 * a spinner placeholder of the same size.
 */
@Composable
fun LanPairPanel(
    modifier: Modifier,
    shape: RoundedCornerShape,
    panelPad: Dp,
    qrUrl: String?,
    status: String,
    forceCompact: Boolean = false
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // The panel is compact when forced or when its available height is under 760dp. For
        // example, a maxHeight of 700dp gives a 172dp QR code, and 800dp gives 236dp unless
        // forceCompact is set.
        val compact = forceCompact || maxHeight < 760.dp
        val qrSize = if (compact) 172.dp else 236.dp
        // Converts the dp size to whole pixels so the bitmap is generated at on-screen resolution.
        // The value is recomputed only when density or size changes.
        val qrPx = remember(density, qrSize) { with(density) { qrSize.roundToPx() } }
        // Keyed on the URL and the pixel size, so the QR image is rebuilt only when one of them
        // changes, not on every recomposition. A null or blank URL yields null, which selects the
        // placeholder branch below.
        val qrBitmap = remember(qrUrl, qrPx) {
            if (qrUrl.isNullOrBlank()) null else buildQrCodeImage(
                qrUrl,
                qrPx,
                Color.White,
                Color(0xFF10141B)
            )
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = shape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
            tonalElevation = 0.dp
        ) {
            Column(
                modifier = Modifier.padding(panelPad),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both branches occupy qrSize with the same clip, so the status text does not move
                // when the bitmap replaces the spinner.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap,
                        contentDescription = "LAN pairing QR",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(qrSize)
                            .clip(RoundedCornerShape(10.dp))
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(qrSize)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f))
                    ) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                }
                // The status is capped at two ellipsized lines so the panel height stays
                // predictable.
                Text(
                    text = status,
                    style = if (compact) {
                        MaterialTheme.typography.bodySmall
                    } else {
                        MaterialTheme.typography.bodyMedium
                    },
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Renders the form from caller-held values. Each field reports edits through its own callback, and
 * activeInputFieldId decides which field, if any, accepts typing.
 */
@Composable
fun ServerConnectionPanel(
    modifier: Modifier,
    shape: RoundedCornerShape,
    panelPad: Dp,
    itemGap: Dp,
    chipPad: Dp,
    displayName: String,
    onDisplayName: (String) -> Unit,
    scheme: String,
    onScheme: (String) -> Unit,
    host: String,
    onHost: (String) -> Unit,
    port: String,
    onPort: (String) -> Unit,
    path: String,
    onPath: (String) -> Unit,
    username: String,
    onUsername: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    firstFocus: FocusRequester,
    opMessage: String,
    testState: UiState<String>,
    operationInFlight: Boolean,
    activeInputFieldId: String?,
    onRequestInputEdit: (String) -> Unit,
    onFinishInputEdit: (String?) -> Unit,
    onTest: () -> Unit,
    onSave: () -> Unit,
    actionPad: Dp,
    saveLabel: String,
    forceCompact: Boolean = false
) {
    BoxWithConstraints(modifier = modifier) {
        // The form switches to compact below 900dp of height. For example, a maxHeight of 850dp
        // gives an action gap of 6dp, field gaps of 8dp, row gaps of 4dp and a 42dp minimum field
        // height.
        val compact = forceCompact || maxHeight < 900.dp
        // The caller's itemGap is used only in the non-compact layout; compact always uses 6dp.
        val gap = if (compact) 6.dp else itemGap
        val fieldGap = if (compact) 8.dp else 14.dp
        val innerGap = if (compact) 4.dp else 8.dp
        val fieldMinHeight = if (compact) 42.dp else 54.dp
        val buttonShape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
        // The when covers Loading, Error and Success. Loading shows a processing label, and Error
        // prefixes a failure label to the message. Success with a blank value yields null, so no
        // test text is shown.
        val testText = when (testState) {
            UiState.Loading -> "处理中"
            is UiState.Error -> "失败: " + testState.message
            is UiState.Success -> if (testState.value.isBlank()) null else testState.value
        }
        // Operation message and test result are joined when both are present.
        val statusText = when {
            // For example, opMessage "Saved" with testText "OK" gives "Saved · OK". A blank
            // opMessage falls through to testText alone. When both are blank the result is null,
            // which hides the status Text.
            opMessage.isNotBlank() && !testText.isNullOrBlank() -> "$opMessage · $testText"
            opMessage.isNotBlank() -> opMessage
            testText.isNullOrBlank() -> null
            else -> testText
        }

        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = shape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
            tonalElevation = 0.dp
        ) {
            // The scheme toggle height (42dp or 56dp) is passed separately from fieldMinHeight
            // (42dp or 54dp).
            val schemeButtonHeight = if (compact) 42.dp else 56.dp
            val actionHeight = if (compact) 48.dp else 60.dp
            Column(
                modifier = Modifier.padding(panelPad),
                verticalArrangement = Arrangement.spacedBy(fieldGap)
            ) {
                // firstFocus is attached to the display-name field so the caller can place initial
                // focus there.
                TvEditableTextField(
                    fieldId = "displayName",
                    value = displayName,
                    onValueChange = onDisplayName,
                    label = "显示名称",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(firstFocus),
                    enabled = !operationInFlight,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    fieldMinHeight = fieldMinHeight,
                    activeFieldId = activeInputFieldId,
                    onRequestEdit = onRequestInputEdit,
                    onFinishEdit = onFinishInputEdit
                )

                // The scheme toggle has a fixed width and the host field takes the rest of the row
                // through weight(1f).
                Row(horizontalArrangement = Arrangement.spacedBy(innerGap)) {
                    SchemeSelectField(
                        scheme = scheme,
                        onScheme = onScheme,
                        enabled = !operationInFlight,
                        modifier = Modifier.width(if (compact) 118.dp else 140.dp),
                        pad = chipPad,
                        fieldMinHeight = schemeButtonHeight
                    )
                    // Each fieldId is compared with activeInputFieldId to decide edit mode. Ids
                    // must stay unique across fields, or two fields would enter edit mode
                    // together.
                    TvEditableTextField(
                        fieldId = "host",
                        value = host,
                        onValueChange = onHost,
                        label = "地址或域名",
                        modifier = Modifier.weight(1f),
                        enabled = !operationInFlight,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Next
                        ),
                        fieldMinHeight = fieldMinHeight,
                        activeFieldId = activeInputFieldId,
                        onRequestEdit = onRequestInputEdit,
                        onFinishEdit = onFinishInputEdit
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(innerGap)) {
                    // KeyboardType.Number only selects the keyboard layout. The value is still a
                    // String and is passed to onPort without filtering here.
                    TvEditableTextField(
                        fieldId = "port",
                        value = port,
                        onValueChange = onPort,
                        label = "端口",
                        modifier = Modifier.width(if (compact) 140.dp else 172.dp),
                        enabled = !operationInFlight,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        fieldMinHeight = fieldMinHeight,
                        activeFieldId = activeInputFieldId,
                        onRequestEdit = onRequestInputEdit,
                        onFinishEdit = onFinishInputEdit
                    )
                    // The path field also takes the remaining row width, beside the fixed-width
                    // port field.
                    TvEditableTextField(
                        fieldId = "path",
                        value = path,
                        onValueChange = onPath,
                        label = "路径前缀（可选）",
                        modifier = Modifier.weight(1f),
                        enabled = !operationInFlight,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Next
                        ),
                        fieldMinHeight = fieldMinHeight,
                        activeFieldId = activeInputFieldId,
                        onRequestEdit = onRequestInputEdit,
                        onFinishEdit = onFinishInputEdit
                    )
                }

                TvEditableTextField(
                    fieldId = "username",
                    value = username,
                    onValueChange = onUsername,
                    label = "用户名",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !operationInFlight,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    fieldMinHeight = fieldMinHeight,
                    activeFieldId = activeInputFieldId,
                    onRequestEdit = onRequestInputEdit,
                    onFinishEdit = onFinishInputEdit
                )

                // PasswordVisualTransformation masks only the displayed text; onPassword receives
                // the unmasked value. This is the only field with ImeAction.Done, so it is the
                // only one whose IME action ends editing directly.
                TvEditableTextField(
                    fieldId = "password",
                    value = password,
                    onValueChange = onPassword,
                    label = "密码",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !operationInFlight,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    fieldMinHeight = fieldMinHeight,
                    activeFieldId = activeInputFieldId,
                    onRequestEdit = onRequestInputEdit,
                    onFinishEdit = onFinishInputEdit
                )

                // When statusText is null, the Text is left out entirely and the action row moves
                // up.
                if (statusText != null) {
                    Text(
                        text = statusText,
                        style = if (compact) {
                            MaterialTheme.typography.bodySmall
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The two action cards split the row equally through weight(1f). Like the fields,
                // each receives enabled = !operationInFlight.
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    FocusCard(
                        onClick = onTest,
                        modifier = Modifier.weight(1f),
                        shape = buttonShape,
                        enabled = !operationInFlight
                    ) {
                        // The inner Box gives the card a fixed height and a translucent background
                        // clipped to the button shape.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(actionHeight)
                                .clip(buttonShape)
                                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.35f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "测试连接",
                                style = if (compact) {
                                    MaterialTheme.typography.labelLarge
                                } else {
                                    MaterialTheme.typography.labelLarge
                                }
                            )
                        }
                    }
                    FocusCard(
                        onClick = onSave,
                        modifier = Modifier.weight(1f),
                        shape = buttonShape,
                        enabled = !operationInFlight
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(actionHeight)
                                .clip(buttonShape)
                                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.35f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = saveLabel,
                                style = if (compact) {
                                    MaterialTheme.typography.labelLarge
                                } else {
                                    MaterialTheme.typography.labelLarge
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps OutlinedTextField with an explicit edit mode for D-pad use. The field accepts typing only
 * while activeFieldId equals fieldId. It asks the caller to enter or leave edit mode through
 * onRequestEdit and onFinishEdit.
 */
@Composable
fun TvEditableTextField(
    fieldId: String,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    activeFieldId: String?,
    onRequestEdit: (String) -> Unit,
    onFinishEdit: (String?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    fieldMinHeight: Dp = 56.dp
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // Edit mode is derived from the caller's state, not held locally. It changes only after the
    // caller updates activeFieldId in response to the callbacks.
    val isEditing = activeFieldId == fieldId

    OutlinedTextField(
        value = value,
        onValueChange = { updated ->
            if (isEditing && enabled) {
                // Changes are forwarded only while the field is editing and enabled. This backs up
                // the readOnly flag, so text can reach onValueChange only in edit mode.
                onValueChange(updated)
            }
        },
        enabled = enabled,
        readOnly = !isEditing || !enabled,
        label = { Text(label) },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        keyboardActions = KeyboardActions(
            onDone = {
                onFinishEdit(fieldId)
                keyboardController?.hide()
            }
        ),
        modifier = modifier
            .heightIn(min = fieldMinHeight)
            .onFocusChanged { focusState ->
                if (!focusState.isFocused && isEditing) {
                    // Losing focus while editing ends edit mode and hides the keyboard, so moving
                    // away with the D-pad does not leave a field active.
                    onFinishEdit(fieldId)
                    keyboardController?.hide()
                }
            }
            .onPreviewKeyEvent { event ->
                if (!enabled) return@onPreviewKeyEvent false
                // Only KeyDown is handled, so each press acts once and key-up events pass through
                // untouched.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Center or Enter on a non-editing field requests edit mode, shows the
                    // keyboard and consumes the key. While editing, the key is passed on to the
                    // text field.
                    Key.DirectionCenter, Key.Enter -> {
                        if (!isEditing) {
                            onRequestEdit(fieldId)
                            keyboardController?.show()
                            true
                        } else {
                            false
                        }
                    }

                    // Back or Escape while editing finishes the edit and consumes the key, so the
                    // first press leaves edit mode instead of the screen. When not editing, the
                    // key passes through for normal back navigation.
                    Key.Back, Key.Escape -> {
                        if (isEditing) {
                            onFinishEdit(fieldId)
                            keyboardController?.hide()
                            true
                        } else {
                            false
                        }
                    }

                    else -> false
                }
            }
    )
}

/**
 * A focusable card that toggles the scheme between http and https on each click.
 */
@Composable
fun SchemeSelectField(
    scheme: String,
    onScheme: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pad: Dp,
    fieldMinHeight: Dp
) {
    // Any value other than a case-insensitive "https" is treated as http. For example, "HTTPS"
    // becomes "https", while "ftp" or "" becomes "http".
    val normalized = if (scheme.equals("https", ignoreCase = true)) "https" else "http"
    // The height is raised to at least 44dp. The compact 42dp passed by the form becomes 44dp, and
    // 56dp stays 56dp.
    val actualHeight = fieldMinHeight.coerceAtLeast(44.dp)
    val innerPad = 6.dp
    // The track is 6dp shorter than the card, with a 36dp floor. For example, 44dp gives 38dp and
    // 56dp gives 50dp.
    val trackHeight = (actualHeight - innerPad).coerceAtLeast(36.dp)
    // The padding is 45% of pad, clamped to 4–6dp. For example, pad 10dp gives 4.5dp, and pad 20dp
    // gives 9dp, clamped to 6dp.
    val contentPad = (pad * 0.45f).coerceIn(4.dp, 6.dp)

    // The click flips the normalized value, so an unrecognized scheme becomes "https" on the first
    // click.
    FocusCard(
        onClick = { onScheme(if (normalized == "http") "https" else "http") },
        modifier = modifier.height(actualHeight),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        focusedScale = 1.015f,
        contentPadding = contentPad,
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
        focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f),
        focusedBorderWidth = 0.dp,
        tonalElevationFocused = 2.dp,
        tonalElevationUnfocused = 0.dp
    ) {
        // The 999dp corner radius exceeds half of any track height here, so both ends are fully
        // rounded into a pill.
        androidx.compose.foundation.layout.BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .clip(RoundedCornerShape(999.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f))
        ) {
            // Shows the normalized value, not the raw scheme string the caller passed in.
            Text(normalized)
        }
    }
}
