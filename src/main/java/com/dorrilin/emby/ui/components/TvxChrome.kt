/*
 * Compose building blocks for a TV screen's chrome: a page header, a large stage surface, a
 * pill-shaped header action and a rounded panel. Each reads LocalTvMetrics.current and multiplies
 * base dp sizes by its scale. Most of those sizes are then clamped with coerceIn, so spacing,
 * radii and elevation stay within fixed bounds however far the scale moves. The header's actions
 * slot is a RowScope, so TvxHeaderAction items can sit in it, while the stage and panel take
 * ColumnScope content. Only TvxPanel draws from MaterialTheme surface colours; the stage uses
 * fixed dark tones and low-alpha white.
 */
package com.dorrilin.emby.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrilin.emby.ui.tv.LocalTvMetrics

/**
 * Lays out a text column beside a row of actions. The column takes weight(1f), so it gets all the
 * width the actions leave. For example, scale 1.5 gives a 27dp gap that is clamped to 22dp, and
 * scale 0.5 gives 9dp that is raised to 12dp.
 */
@Composable
fun TvxPageHeader(
    title: String,
    subtitle: String? = null,
    eyebrow: String? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val m = LocalTvMetrics.current
    // The top padding has only a lower bound, so it grows without limit as the scale rises and
    // drops to 0dp for a negative scale.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = (2.dp * m.scale).coerceAtLeast(0.dp)),
        horizontalArrangement = Arrangement.spacedBy((18.dp * m.scale).coerceIn(12.dp, 22.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy((6.dp * m.scale).coerceIn(4.dp, 8.dp)),
        ) {
            // A null or blank eyebrow emits no Text at all, so spacedBy puts no gap above the
            // title. The subtitle check below works the same way.
            if (!eyebrow.isNullOrBlank()) {
                Text(
                    text = eyebrow.uppercase(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.36f),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.2.sp,
                    ),
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-1.2).sp,
                ),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.96f),
            )
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.64f),
                )
            }
        }
        // This row is still a child when actions is the default empty lambda, so the outer 12–22dp
        // gap is still taken from the title column.
        Row(
            horizontalArrangement = Arrangement.spacedBy((10.dp * m.scale).coerceIn(8.dp, 14.dp)),
            verticalAlignment = Alignment.Top,
            content = actions,
        )
    }
}

/**
 * Stacks layers inside one clipped Box: a vertical dark gradient with a hairline border, two
 * radial glows, then the caller's content column on top. Box draws its children in order, so the
 * content always stays above the glows.
 */
@Composable
fun TvxStageSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(24.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val m = LocalTvMetrics.current
    // At scale 1 the radius is 32dp; at 1.2 it would be 38.4dp, which is clamped to 34dp.
    val radius = (32.dp * m.scale).coerceIn(24.dp, 34.dp)
    val shape = RoundedCornerShape(radius)
    // The Surface is transparent, so it only supplies the shape and the shadow; the gradient Box
    // paints the fill.
    Surface(
        modifier = modifier,
        shape = shape,
        color = Color.Transparent,
        shadowElevation = (24.dp * m.scale).coerceIn(18.dp, 28.dp),
    ) {
        // background and border take the shape directly. The clip comes after them and bounds the
        // glow boxes and content to the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF121318),
                            Color(0xFF0B0C10),
                        ),
                    ),
                    shape,
                )
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.07f),
                    shape = shape,
                )
                .clip(shape),
        ) {
            // Both glows use the brush's default centre and radius, so they overlap, with the
            // second adding a faint tint over the white one.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            listOf(
                                Color.White.copy(alpha = 0.07f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            listOf(
                                Color(0xFF7C92FF).copy(alpha = 0.06f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            // contentPadding and verticalArrangement are passed through unscaled, unlike the other
            // sizes here.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
                verticalArrangement = verticalArrangement,
                content = content,
            )
        }
    }
}

/**
 * A RoundedCornerShape's corners are capped at half the smaller side, so 999dp gives fully round
 * ends at any height.
 */
@Composable
fun TvxHeaderAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: Dp? = null,
    content: @Composable () -> Unit,
) {
    val m = LocalTvMetrics.current
    // A caller-supplied contentPadding is used as-is. Only a null value falls back to 11dp times
    // the scale, clamped to 8–12dp.
    FocusCard(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        contentPadding = contentPadding ?: (11.dp * m.scale).coerceIn(8.dp, 12.dp),
        focusedScale = 1.02f,
        containerColor = Color.White.copy(alpha = 0.035f),
        focusedContainerColor = Color.White.copy(alpha = 0.1f),
        // A 0dp border would still draw as a hairline, so the border is hidden by colour.
        focusedBorderColor = Color.Transparent,
        shadowElevationFocused = 8.dp,
    ) {
        content()
    }
}

/**
 * The panel's gradient comes from the theme's surface and surfaceVariant colours, so it follows
 * the active colour scheme.
 */
@Composable
fun TvxPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val m = LocalTvMetrics.current
    val shape = RoundedCornerShape((22.dp * m.scale).coerceIn(18.dp, 24.dp))
    Surface(
        shape = shape,
        color = Color.Transparent,
        shadowElevation = (8.dp * m.scale).coerceIn(4.dp, 10.dp),
        modifier = modifier,
    ) {
        // background and border come before padding, so they cover the whole panel. The padding
        // insets only the content, and the spacing between items uses m.itemGap unscaled.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f),
                        ),
                    ),
                    shape,
                )
                .border(1.dp, Color.White.copy(alpha = 0.08f), shape)
                .padding((18.dp * m.scale).coerceIn(14.dp, 22.dp)),
            verticalArrangement = Arrangement.spacedBy(m.itemGap),
        ) {
            content()
        }
    }
}
