/*
 * Draws one cover card for a library row as layers in a clipped, bordered box: a gradient
 * placeholder, an optional cover image over it, then a dark scrim. All settings come from the
 * constructor, and the caller renders the card by invoking the instance from a composable.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest

internal class LibraryCoverRowCardContent(
    private val cardAspectRatio: Float,
    private val cardShape: RoundedCornerShape,
    private val isSelected: Boolean,
    private val accent: List<Color>,
    private val coverRequest: ImageRequest?,
    private val titleText: String,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke() {
        // Selection raises the white fill and border alpha (0.03 to 0.05, 0.07 to 0.12); clip
        // precedes background so the fill follows the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(cardAspectRatio)
                .clip(cardShape)
                .background(Color.White.copy(alpha = if (isSelected) 0.05f else 0.03f))
                .border(1.dp, Color.White.copy(alpha = if (isSelected) 0.12f else 0.07f), cardShape),
        ) {
            DemoGradientArtwork(
                accent = accent,
                modifier = Modifier.fillMaxSize(),
            )
            // With a null request only the gradient shows; otherwise the cropped image covers it.
            coverRequest?.let { request ->
                AsyncImage(
                    model = request,
                    contentDescription = titleText,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn last, it dims image and gradient alike; selected cards are dimmed less (0.08
            // against 0.14).
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = if (isSelected) 0.08f else 0.14f)),
            )
        }
    }
}
