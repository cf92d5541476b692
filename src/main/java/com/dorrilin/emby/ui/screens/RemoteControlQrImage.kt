/*
 * Draws an already generated QR code bitmap at a fixed size, with a content description for
 * accessibility. The bitmap is passed in and is not built here.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

private class RemoteControlQrImage(private val qrBitmap: ImageBitmap) {
    @Composable
    operator fun invoke() {
        Image(
            bitmap = qrBitmap,
            contentDescription = "手机控制台二维码",
            modifier = Modifier
                .size(260.dp)
                .padding(8.dp)
        )
    }
}
