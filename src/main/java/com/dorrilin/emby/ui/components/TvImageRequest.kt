package com.dorrilin.emby.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import com.dorrilin.emby.ui.tv.TvImageKind

/**
 * Coil request for [url], decoded at most [maxSizeDp] square, with the crossfade the TV profile
 * allows for [kind]. [simpleVisuals] turns the crossfade off. A null or blank URL gives null, so
 * callers draw no image.
 */
@Composable
fun rememberTvImageRequest(
    url: String?,
    maxSizeDp: Int,
    simpleVisuals: Boolean = false,
    kind: TvImageKind = TvImageKind.CONTENT,
): ImageRequest? {
    val context = LocalContext.current
    val sizePx = with(LocalDensity.current) { maxSizeDp.dp.roundToPx() }.coerceAtLeast(1)
    val crossfadeMillis = if (simpleVisuals) 0 else LocalTvUiProfile.current.resolveImageCrossfade(kind, 180)
    return remember(url, sizePx, crossfadeMillis) {
        if (url.isNullOrBlank()) {
            null
        } else {
            ImageRequest.Builder(context)
                .data(url)
                .size(sizePx)
                .crossfade(crossfadeMillis)
                .build()
        }
    }
}
