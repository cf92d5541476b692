package com.dorrilin.emby.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvImageKind

enum class TvxMediaCardLayout {
    /** A library tile: landscape artwork with the name below. */
    Library,
}

enum class TvxMediaCardAiLabel {
    Hidden,
}

/**
 * Focusable media tile. The poster is shown; when it is missing or fails to load the backdrop
 * is tried, and without either the tile stays a plain surface. [imageOptions], when given, is
 * used for the poster instead of a request built from [posterUrl]. [TvxMediaCardAiLabel.Hidden]
 * draws no label.
 */
@Composable
fun TvxMediaCard(
    title: String,
    subtitle: String?,
    layout: TvxMediaCardLayout,
    aiLabel: TvxMediaCardAiLabel,
    posterUrl: String?,
    backdropUrl: String?,
    imageLoader: ImageLoader,
    imageOptions: ImageRequest?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusUpRequester: FocusRequester? = null,
    focusLeftRequester: FocusRequester? = null,
) {
    val tv = LocalTvMetrics.current
    val shape = RoundedCornerShape((16.dp * tv.scale).coerceIn(14.dp, 20.dp))
    val cardWidth = when (layout) {
        TvxMediaCardLayout.Library -> tv.posterWLandscape
    }
    val posterRequest = imageOptions ?: rememberTvImageRequest(posterUrl, 320, kind = TvImageKind.CHROME)
    val backdropRequest = rememberTvImageRequest(backdropUrl, 320, kind = TvImageKind.CHROME)
    var posterFailed by remember(posterRequest) { mutableStateOf(false) }
    val request = if (posterRequest != null && !posterFailed) posterRequest else backdropRequest

    Column(
        modifier = Modifier.width(cardWidth),
        verticalArrangement = Arrangement.spacedBy((10.dp * tv.scale).coerceIn(8.dp, 12.dp)),
    ) {
        FocusCard(
            onClick = onClick,
            modifier = modifier
                .fillMaxWidth()
                .focusProperties {
                    focusUpRequester?.let { up = it }
                    focusLeftRequester?.let { left = it }
                },
            shape = shape,
            contentPadding = 0.dp,
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f)),
            ) {
                if (request != null) {
                    AsyncImage(
                        model = request,
                        contentDescription = title,
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        onError = { if (request === posterRequest) posterFailed = true },
                    )
                }
            }
        }
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
