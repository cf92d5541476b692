/*
 * Builds the server connection form as a single Compose column: host field, a row holding the
 * scheme selector and port field, path field, an optional hint line, and display name field. The
 * class keeps no state of its own; every value comes in through the constructor and every edit
 * leaves through its callback, so the caller must pass updated values back before the fields show
 * them. All text fields share activeInputFieldId and the request and finish edit callbacks, and
 * each uses its own field id string, so the caller decides which field is being edited. While
 * operationInFlight is true, every input is disabled.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 连接参数面板：地址、协议/端口、路径、显示名。 */
internal class ServerConnectionPanelContent(
    private val sectionPad: Dp,
    private val rowGap: Dp,
    private val host: String,
    private val onHost: (String) -> Unit,
    private val activeInputFieldId: String?,
    private val onRequestInputEdit: (String) -> Unit,
    private val onFinishInputEdit: (String?) -> Unit,
    private val firstFocus: FocusRequester,
    private val operationInFlight: Boolean,
    private val fieldMinHeight: Dp,
    private val path: String,
    private val onPath: (String) -> Unit,
    private val compact: Boolean,
    private val displayName: String,
    private val onDisplayName: (String) -> Unit,
    private val scheme: String,
    private val onScheme: (String) -> Unit,
    private val chipPad: Dp,
    private val port: String,
    private val onPort: (String) -> Unit,
) {
    /**
     * Declared as an invoke operator, so a caller builds the panel once and renders it by calling
     * the instance like a function inside a composable scope.
     */
    @Composable
    operator fun invoke() {
        // The column fills its parent inside sectionPad, and rowGap sets the vertical space
        // between its children.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(sectionPad),
            verticalArrangement = Arrangement.spacedBy(rowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is drawn in onSurface at 90% alpha, so it reads slightly softer than
            // full-strength text.
            Text(
                "连接参数",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
            )
            // Only the host field gets firstFocus, so requesting that FocusRequester puts focus
            // here; the caller must request it only after this field is composed. Capitalization
            // and autocorrect are off so the typed host text reaches onHost unchanged.
            TvEditableTextField(
                fieldId = "host",
                value = host,
                onValueChange = onHost,
                label = "服务器地址（域名或 IP）",
                activeFieldId = activeInputFieldId,
                onRequestEdit = onRequestInputEdit,
                onFinishEdit = onFinishInputEdit,
                modifier = Modifier.fillMaxWidth().focusRequester(firstFocus),
                enabled = !operationInFlight,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    imeAction = ImeAction.Done,
                ),
                fieldMinHeight = fieldMinHeight,
            )
            // The same rowGap spaces the row horizontally. Because the scheme selector has weight
            // 1f and the port field has a fixed width, the selector takes whatever width the port
            // leaves.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(rowGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SchemeSelectField(
                    scheme = scheme,
                    onScheme = onScheme,
                    modifier = Modifier.weight(1f),
                    enabled = !operationInFlight,
                    pad = chipPad,
                    fieldMinHeight = fieldMinHeight,
                )
                // The port field is 124.dp wide in compact layout and 150.dp otherwise.
                // KeyboardType.Number only asks for a numeric keyboard and does not filter
                // characters, so onPort still receives raw, possibly non-numeric text as a String.
                TvEditableTextField(
                    fieldId = "port",
                    value = port,
                    onValueChange = onPort,
                    label = "端口",
                    activeFieldId = activeInputFieldId,
                    onRequestEdit = onRequestInputEdit,
                    onFinishEdit = onFinishInputEdit,
                    modifier = Modifier.width(if (compact) 124.dp else 150.dp),
                    enabled = !operationInFlight,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    fieldMinHeight = fieldMinHeight,
                )
            }
            // The path field uses the same keyboard settings as the host field, so path text is
            // also passed on without capitalization or correction.
            TvEditableTextField(
                fieldId = "path",
                value = path,
                onValueChange = onPath,
                label = "路径",
                activeFieldId = activeInputFieldId,
                onRequestEdit = onRequestInputEdit,
                onFinishEdit = onFinishInputEdit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !operationInFlight,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    imeAction = ImeAction.Done,
                ),
                fieldMinHeight = fieldMinHeight,
            )
            // 紧凑布局下省略提示文字
            if (!compact) {
                // A single line with an ellipsis keeps the hint from wrapping and pushing the
                // display name field further down.
                Text(
                    text = "指定 IP 请在扫码页设置",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // No keyboardOptions are passed here, so this field uses whatever default
            // TvEditableTextField declares, unlike the other three fields.
            TvEditableTextField(
                fieldId = "displayName",
                value = displayName,
                onValueChange = onDisplayName,
                label = "显示名称（可选）",
                activeFieldId = activeInputFieldId,
                onRequestEdit = onRequestInputEdit,
                onFinishEdit = onFinishInputEdit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !operationInFlight,
                fieldMinHeight = fieldMinHeight,
            )
        }
    }
}
