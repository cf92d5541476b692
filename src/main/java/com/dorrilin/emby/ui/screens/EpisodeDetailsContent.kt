package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.components.rememberTvImageRequest
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import java.util.Locale

// Immersive header of the episode details screen: hero image, scrim, title, chips, overview,
// action buttons and the episode context panel.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EpisodeImmersiveHeader(
    heroHeight: Dp,
    heroUrl: String?,
    dto: BaseItemDto,
    imageLoader: ImageLoader,
    primaryActionLabel: String,
    secondaryActionLabel: String?,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    primaryActionModifier: Modifier,
    secondaryActionModifier: Modifier,
    outerPadH: Dp,
    outerPadV: Dp,
    simpleVisuals: Boolean
) {
    val metrics = LocalTvMetrics.current
    val scale = metrics.scale
    val title = displayTitle(dto)
    // A missing name becomes empty, which hides the series label and triggers the panel fallback
    // below.
    val seriesName = dto.seriesName?.trim() ?: ""
    val overview = normalizeDetailsOverview(dto.overview)
    // Spacings scale with the TV metrics but stay within fixed bounds. At scale 1.5, 16dp becomes
    // 24dp and is capped at 18dp.
    val heroInfoSpacing = (16.dp * scale).coerceIn(12.dp, 18.dp)
    val heroChipSpacing = (10.dp * scale).coerceIn(8.dp, 12.dp)
    val heroActionGap = metrics.itemGap
    val heroActionPadStart = (14.dp * scale).coerceIn(10.dp, 16.dp)
    // The upper bound equals the base size, so scales above 1 never enlarge the icon.
    val heroActionIconSize = (22.dp * scale).coerceIn(18.dp, 22.dp)
    val chips = buildList {
        formatSeasonEpisode(dto)?.let { add(it) }
        // A year of zero or below is skipped.
        dto.productionYear?.takeIf { it > 0 }?.let { add(it.toString()) }
        formatRuntime(dto.runTimeTicks)?.let { add(it) }
        // A rating of zero or below is treated as absent rather than shown as "0.0". The format
        // uses the default locale, so the decimal separator follows device settings.
        dto.communityRating?.takeIf { it > 0 }?.let { add(String.format("%.1f", it)) }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = heroHeight)
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Info column takes 58% of the available width, clamped to 420–860dp. At 1280dp that is
        // 742.4dp; at 600dp, 348dp is raised to 420dp; at 1600dp, 928dp is capped at 860dp.
        val heroInfoWidth = (maxWidth * 0.58f).coerceIn(420.dp, 860.dp)
        val heroScrim = MaterialTheme.colorScheme.scrim
        val heroAccent = MaterialTheme.colorScheme.primaryContainer
        // Darkest at the start edge and transparent at the end, so the text side stays readable
        // while the artwork shows on the other side.
        val backdropBrush = Brush.horizontalGradient(
            listOf(
                lerp(heroScrim, heroAccent, 0.20f).copy(alpha = 0.94f),
                lerp(heroScrim, heroAccent, 0.16f).copy(alpha = 0.78f),
                lerp(heroScrim, heroAccent, 0.10f).copy(alpha = 0.36f),
                Color.Transparent
            )
        )

        // Children of the box draw in order, so the image goes first and the scrim layers cover
        // it. When no request is returned, no image is drawn and the scrim sits over the plain
        // background.
        rememberTvImageRequest(heroUrl, 260, simpleVisuals)?.let { imageRequest ->
            AsyncImage(
                model = imageRequest,
                contentDescription = title,
                imageLoader = imageLoader,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Simple mode draws one flat translucent black layer instead of the two gradients.
        if (simpleVisuals) {
            Box(modifier = Modifier.matchParentSize().background(Color(0xB0000000)))
        } else {
            Box(modifier = Modifier.matchParentSize().background(backdropBrush))
            // The top two stops are transparent, so only the lower half darkens toward the tinted
            // scrim under the text block.
            Box(
                modifier = Modifier.matchParentSize().background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Transparent,
                            lerp(heroScrim, heroAccent, 0.16f).copy(alpha = 0.78f)
                        )
                    )
                )
            )
        }

        // The minimum height plus bottom arrangement keeps the text at the bottom of the hero. The
        // outer heightIn lets the box grow when the content is taller.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = heroHeight)
                .padding(horizontal = outerPadH, vertical = outerPadV),
            verticalArrangement = Arrangement.Bottom
        ) {
            Column(
                modifier = Modifier.widthIn(max = heroInfoWidth),
                verticalArrangement = Arrangement.spacedBy(heroInfoSpacing)
            ) {
                if (seriesName.isNotBlank()) {
                    Text(
                        text = seriesName.uppercase(Locale.ROOT),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.94f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Text(
                    text = title,
                    style = MaterialTheme.typography.displayLarge.copy(
                        fontWeight = FontWeight.Black,
                        shadow = if (simpleVisuals) Shadow(Color.Transparent, blurRadius = 0f) else Shadow(Color.Black.copy(alpha = 0.36f), blurRadius = 16f)
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (chips.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(heroChipSpacing),
                        verticalArrangement = Arrangement.spacedBy(heroChipSpacing)
                    ) {
                        chips.forEach { SeasonMetaChip(text = it) }
                    }
                }
                if (overview.isNotBlank()) {
                    Text(
                        text = overview,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            shadow = if (simpleVisuals) Shadow(Color.Transparent, blurRadius = 0f) else Shadow(Color.Black.copy(alpha = 0.18f), blurRadius = 10f)
                        ),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(heroActionGap),
                    verticalArrangement = Arrangement.spacedBy(heroActionGap)
                ) {
                    EpisodeHeroAction(
                        label = primaryActionLabel,
                        icon = {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(heroActionIconSize)
                            )
                        },
                        onClick = onPrimaryAction,
                        modifier = primaryActionModifier,
                        pad = heroActionPadStart,
                        height = 60.dp
                    )
                    // The second button is shown only when a label is given.
                    secondaryActionLabel?.let { action ->
                        EpisodeHeroAction(
                            label = action,
                            icon = null,
                            onClick = onSecondaryAction,
                            modifier = secondaryActionModifier,
                            pad = heroActionPadStart,
                            height = 60.dp
                        )
                    }
                }
            }
            // Fixed fallback text stands in when there is no series name or season/episode label.
            EpisodeContextPanel(
                title = seriesName.ifBlank { "当前剧集" },
                subtitle = formatSeasonEpisode(dto) ?: "单集",
                state = buildEpisodeWatchStateText(dto)
            )
        }
    }
}
