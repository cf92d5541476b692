/*
 * Draws one hero-section navigation tile, sized from the given width and height in dp. Layers
 * stack inside one Box in order: the cover image or a flat dark fill, a transparent-to-dark
 * vertical gradient, the logo or the name at the bottom-start corner, and a border only when
 * selected. Every size follows the TV scale but is clamped, so extreme scales stay within fixed
 * bounds.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.dorrilin.emby.ui.tv.TvMetrics

@Composable
internal fun HeroSectionNavItemContent(
    navCoverW: Float,
    navCoverH: Float,
    tv: TvMetrics,
    coverRequest: ImageRequest?,
    name: String,
    imageLoader: ImageLoader,
    logoRequest: ImageRequest?,
    isSelected: Boolean,
    navShape: RoundedCornerShape,
) {
    // Box paints its children in declaration order, so each layer below covers the ones before it;
    // for the inset, scale 1.2 gives 12dp, which is cut to 10dp.
    Box(
        modifier = Modifier
            .size(navCoverW.dp, navCoverH.dp)
            .background(Color.Transparent)
    ) {
        // Inset scaled with the TV metrics, clamped to 8..10dp
        val navPad = (10.dp * tv.scale).coerceIn(8.dp, 10.dp)
        // A null cover request falls back to a solid dark fill of the same size.
        if (coverRequest != null) {
            // Crop fills the whole tile and trims the overflow instead of letterboxing the cover.
            AsyncImage(
                model = coverRequest,
                contentDescription = name,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF14181D))
            )
        }
        // The gradient darkens toward the bottom edge, where the logo or name is drawn next.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
        )
        // Logo when available, otherwise the name as text
        if (logoRequest != null) {
            // Width bounds and height are each clamped; for example, scale 0.75 gives a minimum of
            // 54dp raised to 56dp, a maximum of 120dp, and a height of 16.5dp raised to 18dp, and
            // Fit keeps the logo's aspect ratio inside that box.
            AsyncImage(
                model = logoRequest,
                contentDescription = name,
                imageLoader = imageLoader,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(navPad)
                    .widthIn(
                        min = (72.dp * tv.scale)
                            .coerceIn(56.dp, 72.dp),
                        max = (160.dp * tv.scale)
                            .coerceIn(120.dp, 160.dp)
                    )
                    .height(
                        (22.dp * tv.scale)
                            .coerceIn(18.dp, 22.dp)
                    ),
                contentScale = ContentScale.Fit
            )
        } else {
            // The name stays on one ellipsized line; selection only raises its weight from Medium
            // to SemiBold.
            Text(
                text = name,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(navPad),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography
                    .labelLarge
                    .copy(
                        fontWeight = if (isSelected)
                            FontWeight.SemiBold
                        else
                            FontWeight.Medium
                    )
            )
        }
        // The outline is drawn last, so it sits over every other layer; its width is twice the
        // scale clamped to 1.5..2.5, so scale 1.5 gives 3 and then 2.5dp.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(
                        width = (2f * tv.scale)
                            .coerceIn(1.5f, 2.5f)
                            .dp,
                        color = Color.White.copy(alpha = 0.52f),
                        shape = navShape
                    )
            )
        }
    }
}
