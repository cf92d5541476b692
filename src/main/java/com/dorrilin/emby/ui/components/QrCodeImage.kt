package com.dorrilin.emby.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * QR code for [content] as a [sizePx] square image: [foreground] for set modules, [background]
 * elsewhere. Null when zxing cannot encode the content.
 */
fun buildQrCodeImage(
    content: String,
    sizePx: Int,
    background: Color,
    foreground: Color,
): ImageBitmap? {
    val size = sizePx.coerceAtLeast(1)
    val matrix = try {
        MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    } catch (_: WriterException) {
        return null
    }
    val on = foreground.toArgb()
    val off = background.toArgb()
    // zxing returns a larger matrix when the code does not fit in sizePx.
    val width = matrix.width
    val height = matrix.height
    val pixels = IntArray(width * height) { i -> if (matrix[i % width, i / width]) on else off }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
