/*
 * Renders the remote control dialog body as a stateless composable: every value shown arrives as a
 * parameter, and every button only forwards to a caller-supplied lambda. The caller owns the
 * state, so it must recompose with new values after a toggle or token refresh before the labels
 * change. The whole column scrolls vertically, which keeps the buttons reachable when the content
 * is taller than the dialog. The token passes through maskRemoteToken and the console state
 * through remoteSummary before display.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.data.RemoteConsoleState
import com.dorrilin.emby.data.RemotePortalState
import com.dorrilin.emby.ui.components.FocusCard

// Body of the remote control dialog: title, optional QR code with its URL, status lines and actions.
@Composable
internal fun RemoteControlQrDialogContent(
    qrBitmap: ImageBitmap?,
    qrUrl: String?,
    portalState: RemotePortalState,
    remoteEnabled: Boolean,
    remoteToken: String,
    remoteState: RemoteConsoleState,
    onToggleEnabled: () -> Unit,
    onRefreshToken: () -> Unit,
    onDismiss: () -> Unit
) {
    // verticalScroll comes before padding, so the 22.dp padding belongs to the scrolled content
    // and moves with it rather than staying fixed at the edges.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "\u624b\u673a\u63a7\u5236\u53f0",
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "\u624b\u673a\u4e0e TV \u9700\u5728\u540c\u4e00\u5c40\u57df\u7f51",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.84f),
            style = MaterialTheme.typography.bodyMedium
        )
        // Both checks must pass. A bitmap with a null or blank URL hides the whole QR block.
        // isNullOrBlank also smart-casts qrUrl to a non-null String inside the block, which lets
        // it go straight into Text.
        if (qrBitmap != null && !qrUrl.isNullOrBlank()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The backdrop is a fixed dark colour, not a theme colour, so it stays the same in
                // every colour scheme.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF0F1622)
                ) {
                    // The bitmap is drawn in a fixed 224.dp square whatever its pixel size, so the
                    // caller's bitmap resolution only affects sharpness.
                    Image(
                        bitmap = qrBitmap,
                        contentDescription = "\u670d\u52a1\u5668\u5730\u5740\u4e8c\u7ef4\u7801",
                        modifier = Modifier.size(224.dp)
                    )
                }
                Text(
                    text = "\u8bbf\u95ee\u5730\u5740",
                    style = MaterialTheme.typography.labelLarge
                )
                // Long URLs are cut to two lines with an ellipsis, so the full address may only be
                // available through the QR code.
                Text(
                    text = qrUrl,
                    color = MaterialTheme.colorScheme.tertiary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Joins a label chosen from portalState.running with the free-form portalState.status
        // text. An empty status still leaves the separator at the end of the line.
        Text(
            text = "\u72b6\u6001: " + (if (portalState.running) "\u8fd0\u884c\u4e2d" else "\u672a\u5f00\u542f") + " \u00b7 " + portalState.status,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
            style = MaterialTheme.typography.bodyMedium
        )
        // The raw token is never placed in this text; only the output of maskRemoteToken is shown.
        // The slightly different alpha values across the status lines give each one its own
        // dimming level.
        Text(
            text = "\u5e38\u9a7b: " + (if (remoteEnabled) "\u5f00\u542f" else "\u5173\u95ed") + " \u00b7 \u5bc6\u94a5: " + maskRemoteToken(
                remoteToken
            ),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.86f),
            style = MaterialTheme.typography.bodyMedium
        )
        // The wording of this line comes entirely from remoteSummary, so changes to that function
        // change what appears here.
        Text(
            text = "TV\u72b6\u6001: " + remoteSummary(remoteState),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // All three buttons take weight(1f) and so split the row width equally. A 999.dp
            // corner radius is larger than half the button height, which turns each one into a
            // pill. A zero focused border drops the focus outline for these cards.
            FocusCard(
                onClick = onToggleEnabled,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(999.dp),
                contentPadding = 12.dp,
                focusedBorderWidth = 0.dp
            ) {
                // The label switches between two prefixes on remoteEnabled. Clicking does not flip
                // it locally; it changes only once the caller passes a new remoteEnabled.
                Text(
                    text = (if (remoteEnabled) "\u7981\u7528" else "\u542f\u7528") + "\u8fdc\u63a7",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            FocusCard(
                onClick = onRefreshToken,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(999.dp),
                contentPadding = 12.dp,
                focusedBorderWidth = 0.dp
            ) {
                Text(
                    text = "\u5237\u65b0\u5bc6\u94a5",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // This button only invokes onDismiss. Whether the dialog actually closes depends on
            // the caller.
            FocusCard(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(999.dp),
                contentPadding = 12.dp,
                focusedBorderWidth = 0.dp
            ) {
                Text(
                    text = "\u5173\u95ed",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
