package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.ImageLoader
import coil.compose.AsyncImage
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.rememberTvImageRequest
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import okhttp3.HttpUrl

/**
 * Card for one episode in a rail: a 16:9 thumbnail with an optional progress bar, then the title
 * and a meta line. The episode marked currentItem keeps a faint primary-coloured border even while
 * unfocused.
 */
@Composable
private fun EpisodeRailCard(
    dto: BaseItemDto,
    url: HttpUrl,
    loader: ImageLoader,
    currentItem: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val metrics = LocalTvMetrics.current
    // Scaled sizes are clamped to fixed bounds. For example, at scale 1.5 the radius would be
    // 27dp, so it is held at 22dp. At scale 0.5 it would be 9dp, so it is raised to 14dp.
    val cardShape = RoundedCornerShape((18.dp * metrics.scale).coerceIn(14.dp, 22.dp))
    val gap = (8.dp * metrics.scale).coerceIn(6.dp, 10.dp)
    val titleMinHeight = (70.dp * metrics.scale).coerceIn(64.dp, 82.dp)
    val imageUrl = buildDetailsLandscapeImageUrl(url, dto)
    val metaLine = buildEpisodeRailMeta(dto)
    val progressFraction = buildDetailsPlaybackProgressFraction(dto)
    // Keyed by dto.id so that when this slot shows a different episode, its focus flag starts
    // false instead of carrying over.
    val focused = remember(dto.id) { mutableStateOf(false) }
    val imageRequest = rememberTvImageRequest(imageUrl, 180)
    // A focused card scales up by 1.045, so it is drawn above its siblings to avoid being
    // overlapped by the next card in the rail.
    Column(
        modifier = modifier.zIndex(if (focused.value) 1f else 0f),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy((10.dp * metrics.scale).coerceIn(8.dp, 12.dp)),
    ) {
        FocusCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            focusedScale = 1.045f,
            pressedScale = 1.065f,
            restingTonalElevation = 0.dp,
            restingBorderWidth = 0.dp,
            restingBorderColor = Color.Transparent,
            focusedBorderColor = Color.Transparent,
            focusedOutlineWidth = 0.dp,
            focusedOutlineGap = 0.dp,
            focusedElevation = 10.dp,
            onFocusChanged = { focused.value = it },
            content = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(cardShape)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.30f))
                        .border(
                            width = if (focused.value || currentItem) 2.dp else 0.dp,
                            color = when {
                                // Focus is checked first, so a focused current item shows the
                                // white border, not the primary one.
                                focused.value -> Color.White.copy(alpha = 0.86f)
                                currentItem -> MaterialTheme.colorScheme.primary.copy(alpha = 0.32f)
                                else -> Color.Transparent
                            },
                            shape = cardShape,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With no request, the tinted surface background and the gradient still fill
                    // the card, so its size and look stay the same.
                    if (imageRequest != null) {
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = displayTitle(dto),
                            imageLoader = loader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Two transparent stops keep the top two thirds clear. Only the bottom third
                    // is darkened, behind the progress track.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.58f),
                                    ),
                                ),
                            ),
                    )
                    if (progressFraction != null) {
                        val horizontalInset = (14.dp * metrics.scale).coerceIn(10.dp, 14.dp)
                        val bottomInset = (12.dp * metrics.scale).coerceIn(8.dp, 12.dp)
                        val trackHeight = (4.dp * metrics.scale).coerceIn(3.dp, 4.dp)
                        // The 999dp corner radius is far larger than the track height, so both
                        // ends are fully rounded.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(
                                    start = horizontalInset,
                                    end = horizontalInset,
                                    bottom = bottomInset,
                                )
                                .fillMaxWidth()
                                .height(trackHeight)
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color.White.copy(alpha = 0.22f)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Fills the given fraction of the inset track. For example, 0.4 fills
                            // 40% of the width left after the two horizontal insets.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(progressFraction)
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                        }
                    }
                }
            },
        )
        // The minimum height keeps titles and meta lines aligned across cards, whether a title
        // takes one line or two and whether a meta line is present.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = titleMinHeight),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            Text(
                text = displayTitle(dto),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = if (focused.value || currentItem) FontWeight.Bold else FontWeight.SemiBold,
                ),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (focused.value) 1f else 0.94f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank meta line adds no Text, so no extra spacing gap is inserted below
            // the title.
            metaLine?.takeIf(String::isNotBlank)?.let { meta ->
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (focused.value) 0.84f else 0.68f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
