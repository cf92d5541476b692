/*
 * Renders the episode details screen's header and its horizontal rail of episode cards from a
 * `BaseItemDto`. The header stacks a cropped hero image, a dark scrim and a bottom-aligned text
 * column. Below that column sits a three-value context panel. Title, season/episode, runtime,
 * progress and watch-state text come from formatting helpers called with the DTO. Most sizes are a
 * base dp times `LocalTvMetrics.scale`, clamped with `coerceIn`. Buttons and cards each keep a
 * local focus flag that drives their colours, font weight and draw order. The rail builds each
 * item through `EpisodeRailItem` and passes every item one shared coroutine scope and one
 * pending-scroll job holder.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.onFocusChanged
import com.dorrilin.emby.ui.components.FocusCard
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.rememberCoroutineScope
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import com.dorrilin.emby.ui.tv.focusSafeInset
import kotlinx.coroutines.Job
import okhttp3.HttpUrl
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.clip
import androidx.compose.ui.zIndex

// Immersive header of the episode details screen: hero image, scrim, title, chips, overview,
// action buttons and the episode context panel.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EpisodeImmersiveHeader(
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
    // `displayTitle` is read once here and reused as both the headline text and the hero image's
    // content description.
    val title = displayTitle(dto)
    // Trimmed so that a series name made only of whitespace counts as blank below: it then hides
    // the series label and switches the context panel to its fallback text.
    val seriesName = dto.seriesName?.trim() ?: ""
    val overview = normalizeDetailsOverview(dto.overview)
    // Example: at scale 1.0 the spacing is 16dp; at scale 0.5 the 8dp result is raised to 12dp; at
    // scale 1.5 the 24dp result is capped at 18dp.
    val heroInfoSpacing = (16.dp * scale).coerceIn(12.dp, 18.dp)
    val heroChipSpacing = (10.dp * scale).coerceIn(8.dp, 12.dp)
    val heroActionGap = metrics.itemGap
    val heroActionPadStart = (14.dp * scale).coerceIn(10.dp, 16.dp)
    val heroActionIconSize = (22.dp * scale).coerceIn(18.dp, 22.dp)
    // Chips appear in a fixed order: position, year, runtime, rating. Each one is added only when
    // its source gives a usable value, so an episode with no metadata gets an empty list.
    val chips = buildList {
        formatSeasonEpisode(dto)?.let { add(it) }
        // A year of zero or below is treated as missing rather than shown as "0".
        dto.productionYear?.takeIf { it > 0 }?.let { add(it.toString()) }
        formatRuntime(dto.runTimeTicks)?.let { add(it) }
        // One decimal place with rounding, so 8.456 becomes "8.5"; `String.format` without a
        // locale uses the device default, so the separator can be a comma. A rating of zero or
        // below is dropped.
        dto.communityRating?.takeIf { it > 0 }?.let { add(String.format("%.1f", it)) }
    }

    // `BoxWithConstraints` is used only so the info column width can follow the available
    // `maxWidth`; the box grows past `heroHeight` when its content is taller.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = heroHeight)
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The info column takes 58% of the width, held between 420dp and 860dp. For example,
        // 1000dp gives 580dp, 600dp gives 348dp raised to 420dp, and 1600dp gives 928dp capped at
        // 860dp.
        val heroInfoWidth = (maxWidth * 0.58f).coerceIn(420.dp, 860.dp)
        val heroScrim = MaterialTheme.colorScheme.scrim
        val heroAccent = MaterialTheme.colorScheme.primaryContainer
        // The fill is densest on the left and fades to transparent on the right. Each stop moves
        // the scrim colour 20%, 16% or 10% toward the accent and lowers the alpha, so the left
        // side, where the text sits, stays darkest.
        val backdropBrush = Brush.horizontalGradient(
            listOf(
                lerp(heroScrim, heroAccent, 0.20f).copy(alpha = 0.94f),
                lerp(heroScrim, heroAccent, 0.16f).copy(alpha = 0.78f),
                lerp(heroScrim, heroAccent, 0.10f).copy(alpha = 0.36f),
                Color.Transparent
            )
        )

        // When `rememberTvImageRequest` returns null, no image is drawn and only the background
        // colour and scrims show.
        rememberTvImageRequest(heroUrl, 260, simpleVisuals)?.let { imageRequest ->
            AsyncImage(
                model = imageRequest,
                contentDescription = title,
                imageLoader = imageLoader,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Simple mode swaps both gradients for one flat translucent black layer and, further down,
        // turns text shadows transparent.
        if (simpleVisuals) {
            Box(modifier = Modifier.matchParentSize().background(Color(0xB0000000)))
        } else {
            Box(modifier = Modifier.matchParentSize().background(backdropBrush))
            // The three colours are spread evenly, so the top half stays fully clear and the tint
            // builds only from the middle down to the bottom edge.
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

        // The column has a minimum height of `heroHeight` and bottom arrangement, so its content
        // sits at the foot of the hero area when there is spare height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = heroHeight)
                .padding(horizontal = outerPadH, vertical = outerPadV),
            verticalArrangement = Arrangement.Bottom
        ) {
            // Only the text and buttons are width-capped. The context panel after this column sits
            // in the outer column, so it can span the full padded width.
            Column(
                modifier = Modifier.widthIn(max = heroInfoWidth),
                verticalArrangement = Arrangement.spacedBy(heroInfoSpacing)
            ) {
                if (seriesName.isNotBlank()) {
                    // `Locale.ROOT` keeps the upper-casing the same on every device locale.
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
                    // `FlowRow` wraps chips onto new lines instead of clipping them when they
                    // exceed `heroInfoWidth`; the same gap is used between rows.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(heroChipSpacing),
                        verticalArrangement = Arrangement.spacedBy(heroChipSpacing)
                    ) {
                        chips.forEach { SeasonMetaChip(text = it) }
                    }
                }
                // `normalizeDetailsOverview` output that is blank removes the paragraph entirely
                // rather than leaving an empty four-line slot.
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
                // The buttons also sit in a `FlowRow`, so a long secondary label moves to its own
                // line instead of squeezing the primary one.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(heroActionGap),
                    verticalArrangement = Arrangement.spacedBy(heroActionGap)
                ) {
                    // The icon lambda ignores the focus flag it receives, so the play glyph keeps
                    // the ambient content colour while the label switches between white and black.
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
                        horizontalPadding = heroActionPadStart,
                        buttonHeight = 60.dp
                    )
                    // The secondary button exists only when a label is supplied;
                    // `onSecondaryAction` and its modifier go unused otherwise.
                    secondaryActionLabel?.let { action ->
                        EpisodeHeroAction(
                            label = action,
                            icon = null,
                            onClick = onSecondaryAction,
                            modifier = secondaryActionModifier,
                            horizontalPadding = heroActionPadStart,
                            buttonHeight = 60.dp
                        )
                    }
                }
            }
            // When the series name is blank or the season/episode text is null, fixed fallback
            // strings take their place. The watch-state text is always built from the DTO.
            EpisodeContextPanel(
                seriesName = seriesName.ifBlank { "当前剧集" },
                positionText = formatSeasonEpisode(dto) ?: "单集",
                watchStateText = buildEpisodeWatchStateText(dto)
            )
        }
    }
}

// Focusable pill-shaped hero button with an optional icon followed by a label.
@Composable
internal fun EpisodeHeroAction(
    label: String,
    icon: (@Composable (focused: Boolean) -> Unit)?,
    onClick: () -> Unit,
    modifier: Modifier,
    horizontalPadding: Dp,
    buttonHeight: Dp,
) {
    // Only `scale` is read here, to size the gap between icon and label.
    val m = LocalTvMetrics.current

    // Not keyed on label, so the focus flag persists when the label changes.
    var focused by remember { mutableStateOf(false) }
    // At scale 1.0 the gap is 6dp; the clamp keeps it between 4dp and 8dp.
    val iconGap = (6.dp * m.scale).coerceIn(4.dp, 8.dp)

    // The 999dp corner radius is far more than half the 60dp height the header passes in, so both
    // ends come out fully round. Focus turns the container opaque white, while the label turns
    // black to stay readable.
    FocusCard(
        onClick = onClick,
        modifier = modifier
            .height(buttonHeight)
            .onFocusChanged { focused = it.hasFocus },
        shape = RoundedCornerShape(999.dp),
        focusedScale = 1.015f,
        shadowElevationFocused = 0.dp,
        containerColor = Color.White.copy(alpha = 0.14f),
        focusedContainerColor = Color.White,
        focusedBorderWidth = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .height(buttonHeight)
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(iconGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon receives the focus flag so it can recolour itself; a null icon leaves only
            // the label, with no leading gap.
            icon?.invoke(focused)
            Text(
                text = label,
                color = if (focused) Color.Black else Color.White,
                style = MaterialTheme.typography.labelLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Shows three labelled values side by side on a translucent rounded surface, each capped at two
 * lines.
 */
@Composable
private fun EpisodeContextPanel(
    seriesName: String,
    positionText: String,
    watchStateText: String
) {
    val metrics = LocalTvMetrics.current
    Surface(
        shape = RoundedCornerShape((22.dp * metrics.scale).coerceIn(18.dp, 26.dp)),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.24f)
    ) {
        // Row padding and the gap between values scale with the metrics; the gap never exceeds
        // 18dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = (18.dp * metrics.scale).coerceIn(14.dp, 22.dp),
                    vertical = (14.dp * metrics.scale).coerceIn(12.dp, 18.dp)
                ),
            horizontalArrangement = Arrangement.spacedBy((18.dp * metrics.scale).coerceIn(12.dp, 18.dp)),
            verticalAlignment = Alignment.Top
        ) {
            // The weights split the width left after gaps in the ratio 1 : 0.7 : 0.9. Out of a
            // total of 2.6, that is about 38%, 27% and 35%, so the series name gets the widest
            // slot.
            EpisodeContextValue("剧集", seriesName, Modifier.weight(1f))
            EpisodeContextValue("位置", positionText, Modifier.weight(0.7f))
            EpisodeContextValue("状态", watchStateText, Modifier.weight(0.9f))
        }
    }
}

/**
 * Draws a small accent-coloured caption above a semibold value in a left-aligned column.
 */
@Composable
private fun EpisodeContextValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // `uppercase()` here follows the device default locale, unlike the header's `Locale.ROOT`
        // call.
        Text(
            text = label.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.84f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Episode rail section: a titled, horizontally scrolling row of episode cards.
@Composable
internal fun EpisodeRailSection(
    title: String,
    subtitle: String?,
    badgeText: String?,
    items: List<BaseItemDto>,
    currentItemId: String?,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    rowState: LazyListState,
    rowEndPad: Dp,
    modifier: Modifier = Modifier,
    itemModifier: (item: BaseItemDto, index: Int) -> Modifier = { _, _ -> Modifier },
    onItemClick: (BaseItemDto) -> Unit
) {
    val metrics = LocalTvMetrics.current
    val profile = LocalTvUiProfile.current
    // This scales a plain number before turning it into dp, which gives the same 14dp base as the
    // `dp * scale` form used elsewhere. The result is clamped to 10–16dp.
    val rowGap = (14 * metrics.scale).dp.coerceIn(10.dp, 16.dp)
    // A fixed width, not scaled, handed to every item builder.
    val cardSpacingWidth = 196.dp

    // One scope serves every item in the row, so focus-driven scroll launches all share one
    // lifecycle and the one job holder below.
    val scope = rememberCoroutineScope()
    // Pending focus-alignment scroll; reset whenever the items or the row state change.
    val focusAlignScrollJob = remember(items, rowState) { mutableStateOf<Job?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
    ) {
        DetailsSectionHeader(
            title = title,
            subtitle = subtitle,
            badgeText = badgeText,
        )
        // `focusSafeInset` pads all four sides so cards that grow on focus are not clipped by the
        // row's bounds. `rowEndPad` adds extra room after the last card only.
        LazyRow(
            state = rowState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                start = metrics.focusSafeInset,
                top = metrics.focusSafeInset,
                end = rowEndPad + metrics.focusSafeInset,
                bottom = metrics.focusSafeInset,
            ),
            horizontalArrangement = Arrangement.spacedBy(metrics.itemGap),
        ) {
            // Keys and content types come from helper objects built over the same list, so items
            // keep their state when the list reorders. `EpisodeRailItem` returns a function that
            // is then invoked with this item scope and the index.
            items(
                count = items.size,
                key = EpisodeRailItemKeyLambda(EpisodeRailItemKey, items),
                contentType = EpisodeRailItemTypeLambda(items),
            ) { index ->
                EpisodeRailItem(items, baseUrl, imageLoader, currentItemId, itemModifier, cardSpacingWidth, onItemClick, rowState, profile, scope, focusAlignScrollJob)(this, index)
            }
        }
    }
}

/**
 * Draws a single rail card: a 16:9 focusable thumbnail with scrim, optional progress bar and
 * highlight border, with the title and an optional meta line beneath.
 */
@Composable
internal fun EpisodeRailCard(
    dto: BaseItemDto,
    url: HttpUrl,
    loader: ImageLoader,
    currentItem: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val metrics = LocalTvMetrics.current
    // A single shape is reused for the focus card, the clip and the border so their rounded
    // corners line up.
    val cardShape = RoundedCornerShape((18.dp * metrics.scale).coerceIn(14.dp, 22.dp))
    val gap = (8.dp * metrics.scale).coerceIn(6.dp, 10.dp)
    // The text block keeps at least this height, 70dp at scale 1.0 and clamped to 64–82dp, so
    // cards with short titles or no meta line still take roughly the same height.
    val titleMinHeight = (70.dp * metrics.scale).coerceIn(64.dp, 82.dp)
    val imageUrl = buildDetailsLandscapeImageUrl(url, dto)
    val metaLine = buildEpisodeRailMeta(dto)
    val progressFraction = buildDetailsPlaybackProgressFraction(dto)
    // The flag is keyed on `dto.id`, so a card slot that is reused for another episode starts out
    // unfocused.
    val focused = remember(dto.id) { mutableStateOf(false) }
    val imageRequest = rememberTvImageRequest(imageUrl, 180)
    // A focused card is lifted to z-index 1 so its 1.045× enlarged image draws over its neighbours
    // instead of under them.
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
            tonalElevationUnfocused = 0.dp,
            focusedBorderColor = Color.Transparent,
            focusedBorderWidth = 0.dp,
            shadowElevationFocused = 10.dp,
            onFocusStateChanged = { focused.value = it },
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
                                focused.value -> Color.White.copy(alpha = 0.86f)
                                currentItem -> MaterialTheme.colorScheme.primary.copy(alpha = 0.32f)
                                else -> Color.Transparent
                            },
                            shape = cardShape,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With no image request, the tinted surface background shows through on its
                    // own.
                    if (imageRequest != null) {
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = displayTitle(dto),
                            imageLoader = loader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The clear top half and darkened bottom keep the progress bar visible over
                    // bright images.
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
                    // The bar appears only when `buildDetailsPlaybackProgressFraction` returns a
                    // value; a null leaves the card without a track.
                    if (progressFraction != null) {
                        val horizontalInset = (14.dp * metrics.scale).coerceIn(10.dp, 14.dp)
                        val bottomInset = (12.dp * metrics.scale).coerceIn(8.dp, 12.dp)
                        val trackHeight = (4.dp * metrics.scale).coerceIn(3.dp, 4.dp)
                        // The track sits inset from the bottom and side edges and uses the same
                        // pill-style corner radius as the hero buttons.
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
                            // The filled part's width is the fraction of the track width; for
                            // example, 0.25 fills a quarter of the track.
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
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = titleMinHeight),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            // The title is bold when the card is focused or is the current episode, and its colour
            // goes fully opaque only while focused.
            Text(
                text = displayTitle(dto),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = if (focused.value || currentItem) FontWeight.Bold else FontWeight.SemiBold,
                ),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (focused.value) 1f else 0.94f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The meta line is left out when it is null or blank, so no empty line is reserved
            // under the title.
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
