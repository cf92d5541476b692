/*
 * Builds the LAN pairing panel for the add-server screen from an AddServerUiState snapshot. ZXing
 * encodes the pairing URL as a QR code, and the resulting bitmap is cached with remember. The
 * panel is wrapped in a shimmer placeholder, then shows a title and hint, the QR code with its URL
 * or an error line, and the status text. singleMode switches padding, corner radius, spacing, QR
 * resolution and line limits to a compact layout.
 */
package com.dorrilin.emby.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.dorrilin.emby.ui.components.ShimmerPlaceholder

@Composable
internal fun LanPairPanel(state: AddServerUiState, singleMode: Boolean, topActionReserve: Dp, buttonRadius: Dp) {
    val panelPad = if (singleMode) 10.dp else 16.dp
    val compact = singleMode
    val loading = state.isLanDiscovering
    val noLanIpv4 = state.lanPairQrLocalIp.isNullOrBlank()
    // Keyed on the URL and the pixel size, so the QR code is encoded again only when either one
    // changes. The result is null when there is no URL or encoding fails.
    val qrBitmap = remember(state.lanPairQrUrl, if (compact) 160 else 220) {
        val value = state.lanPairQrUrl ?: return@remember null
        try {
            val size = if (compact) 160 else 220
            // ZXing returns a size-by-size module matrix. In compact mode that is 160x160, which
            // means 25,600 setPixel calls in the loops below.
            val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until size) {
                    for (y in 0 until size) {
                        // Set modules are painted opaque black and unset ones opaque white.
                        setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                    }
                }
            }.asImageBitmap()
        } catch (_: WriterException) {
            null
        }
    }
    // The on-screen size is smaller than the bitmap resolution. For example, a 160-pixel bitmap
    // goes into 104dp minus 6dp padding on each side, so Image scales it to fit.
    val qrSize = if (compact) 104.dp else 150.dp
    val qrUrl = state.lanPairQrUrl
    val status = state.lanPairStatus
    // The shimmer only covers the content while discovery is running and no local IPv4 is known
    // yet. Once an IP is present, the content shows even if discovery continues.
    ShimmerPlaceholder(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(if (compact) 8.dp else 12.dp),
        isShimmerVisible = loading && noLanIpv4,
    ) {
        Surface(shape = RoundedCornerShape(if (compact) 8.dp else 12.dp)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(panelPad),
                verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "扫码添加",
                    style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "手机与 TV 同网后扫码",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                    maxLines = if (compact) 1 else 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The branch checks the bitmap rather than the URL, so a missing URL and a failed
                // encoding both lead to the error text.
                if (qrBitmap != null) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFF10141B),
                    ) {
                        Image(
                            bitmap = qrBitmap,
                            contentDescription = "扫码添加二维码",
                            modifier = Modifier.size(qrSize).padding(if (compact) 6.dp else 8.dp),
                        )
                    }
                    Text(
                        text = qrUrl.orEmpty(),
                        color = MaterialTheme.colorScheme.tertiary,
                        maxLines = if (compact) 1 else 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        text = "未检测到局域网 IPv4",
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The status line is shown in every branch, capped at 2 lines in compact mode and
                // 3 otherwise.
                Text(
                    text = status,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
                    maxLines = if (compact) 2 else 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
