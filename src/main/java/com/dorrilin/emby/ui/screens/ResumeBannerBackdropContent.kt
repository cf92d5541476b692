/*
 * Draws a resume banner's backdrop as layers stacked in one clipped box: gradient artwork, an
 * optional image over it, a shading scrim, then a progress track and its fill along the bottom.
 * The instance is itself the composable lambda, so every input is fixed when it is constructed.
 * Layers paint in call order, each covering those before it, and the track and fill use the same
 * padding, height and shape so they line up.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.dorrilin.emby.ui.tv.TvMetrics

import kotlin.ranges.coerceIn

internal class ResumeBannerBackdropContent(
    private val bannerWidthDp: Dp,
    private val bannerAspectRatio: Float,
    private val cardShape: RoundedCornerShape,
    private val accent: List<Color>,
    private val bannerRequest: ImageRequest?,
    private val display: ResumeBannerText,
    private val imageLoader: ImageLoader,
    private val tv: TvMetrics,
    private val progressTrackColor: Color,
    private val trackShape: RoundedCornerShape,
    private val renderedProgress: Float,
    private val progressFillColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Height follows the width and aspect ratio: 320dp / 1.78 gives about 180dp. Clipping
        // keeps every layer inside cardShape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(bannerWidthDp / bannerAspectRatio)
                .clip(cardShape)
                .background(Color.Transparent),
        ) {
            DemoGradientArtwork(accent = accent, modifier = Modifier.fillMaxSize())
            // Without a request only the gradient artwork shows; with one, the image is cropped to
            // fill the box and covers the artwork.
            bannerRequest?.let { request ->
                AsyncImage(model = request, contentDescription = display.title, imageLoader = imageLoader, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Starts as a faint white at the top and darkens to 48% black at the bottom, where the
            // progress bar lies.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.06f), Color.Transparent, Color.Black.copy(alpha = 0.14f), Color.Black.copy(alpha = 0.48f)))))
            // Sizes scale with tv.scale but are clamped: at scale 1.5, the 8dp padding becomes
            // 12dp and is capped at 10dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = (8.dp * tv.scale).coerceIn(6.dp, 10.dp), vertical = (7.dp * tv.scale).coerceIn(6.dp, 9.dp))
                    .fillMaxWidth()
                    .height((4.dp * tv.scale).coerceIn(3.dp, 5.dp))
                    .background(progressTrackColor, trackShape),
            )
            // Drawn from the left over the track. A progress of 0.25 covers a quarter of the
            // padded width, and nothing is drawn at zero.
            if(renderedProgress>0f) Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = (8.dp * tv.scale).coerceIn(6.dp, 10.dp), vertical = (7.dp * tv.scale).coerceIn(6.dp, 9.dp))
                    .fillMaxWidth(renderedProgress)
                    .height((4.dp * tv.scale).coerceIn(3.dp, 5.dp))
                    .background(progressFillColor, trackShape),
            )
        }
    }
}
