/*
 * Checks buildQrCodeImage two ways: it renders a URL at 240 pixels and reads the bitmap back with
 * ZXing's decoder, and it confirms that content too large for any QR code gives null rather than
 * an image.
 */
package com.dorrilin.emby.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrCodeImageTest {

    @Test
    fun qrImageReadsBackAsTheUrl() {
        val url = "http://127.0.0.1:8090/remote?token=abc123"
        val bitmap = buildQrCodeImage(url, 240, Color.White, Color(0xFF10141B))!!.asAndroidBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The ARGB pixels become a luminance source that HybridBinarizer can turn into black and
        // white for the reader.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)

        assertEquals(240, bitmap.width)
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun contentTooLongForAQrCodeGivesNull() {
        // 5000 characters exceed what even the largest QR code can hold.
        assertNull(buildQrCodeImage("x".repeat(5000), 240, Color.White, Color.Black))
    }
}
