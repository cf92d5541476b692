/*
 * Draws loading visuals for a TV UI: a centered stage with a title, a quiet line-dot-line
 * indicator and an optional subtitle, a pulsing skeleton block with a shimmer placeholder, a
 * route-change overlay and an inline loading label. Most sizes start from the private token table,
 * are multiplied by `LocalTvMetrics.current.scale` and are clamped. Whether loaders animate comes
 * from `LocalTvUiProfile` or, in the overlay, from `reducedMotion`. The stage, the overlay and the
 * inline label all reuse `TvxQuietLoadingIndicator`. That indicator builds its six animated values
 * on one shared infinite transition through `delayedFloat`. The overlay keeps its own `Animatable`
 * progress, which its `LaunchedEffect` restarts from 0 to 1 each time the transition key changes.
 */
package com.dorrilin.emby.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import com.dorrilin.emby.ui.tv.TvMotion

/**
 * Token names carry their units. Dp and sp tokens are scaled and clamped at each call site, not
 * here. Each Min/Max pair sets an animated range, and the matching Mid value is the static pose
 * used when animation is off.
 */
private object TvxLoadingTokens {
    const val HorizontalGapDp = 12
    const val LabelSpacingDp = 14
    const val InlineLabelGapDp = 10
    const val StageMinHeightDp = 156
    const val StageVerticalPaddingDp = 20
    const val StageWordmarkSpacingDp = 18
    const val PhaseWordmarkSpacingDp = 18
    const val StageTitleFontSp = 32
    const val StageTitleLineHeightSp = 38
    const val StageLabelLetterSpacingSp = 0.1f
    const val StageTitleLetterSpacingSp = -0.8f
    const val PhaseTitleFontSp = 44
    const val PhaseTitleLineHeightSp = 48
    const val PhaseTitleLetterSpacingSp = -1.2f
    const val PulseAlpha = 0.32f
    const val InlineLineWidthDp = 24
    const val QuietLoaderLineWidthDp = 40
    const val QuietLoaderGapDp = 16
    const val QuietLoaderDotSizeDp = 4
    const val QuietLoaderLineHeightDp = 1
    const val QuietLoaderDisabledDotAlpha = 0.72f
    const val QuietLoaderLineAlphaMin = 0.12f
    const val QuietLoaderLineAlphaMid = 0.18f
    const val QuietLoaderLineAlphaMax = 0.30f
    const val QuietLoaderLineScaleMin = 0.82f
    const val QuietLoaderLineScaleMid = 0.92f
    const val QuietLoaderLineScaleMax = 1f
    const val QuietLoaderDotAlphaStart = 0.28f
    const val QuietLoaderDotAlphaEnd = 1f
    const val QuietLoaderDotScaleStart = 0.80f
    const val QuietLoaderDotScaleEnd = 1.25f
    const val QuietLoaderLineDurationMs = 1300
    const val QuietLoaderDotDurationMs = 1100
    const val QuietLoaderSecondaryDelayMs = 120
    const val RouteOverlayClearAlpha = 0f
    const val RouteOverlayAlpha = 0.12f
    const val RouteOverlayReducedAlpha = 0.08f
    const val RouteOverlayInDuration = 460
    const val RouteOverlayReducedDuration = 260
    const val RouteOverlayContentStart = 0.18f
    const val RouteOverlayExitStart = 0.42f
    const val RouteOverlayExitSpan = 0.58f
    const val RouteOverlayExitDistanceDp = 8f
    const val RouteOverlayEnterDistanceDp = 12f
}

@Composable
fun TvxLoadingStage(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier
) {
    val metrics = LocalTvMetrics.current
    val uiProfile = LocalTvUiProfile.current

    // Padding is scaled, then clamped so extreme metrics stay usable. At scale 1.5, 12dp becomes
    // 18dp and is clamped to 16dp. At scale 0.5 it becomes 6dp and is raised to 8dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (TvxLoadingTokens.HorizontalGapDp.dp * metrics.scale).coerceIn(8.dp, 16.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The minimum height, 156dp times scale clamped to 124..188dp, keeps the stage from
        // collapsing to the height of its text. Its content stays vertically centered inside that
        // height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(
                    minHeight = (TvxLoadingTokens.StageMinHeightDp.dp * metrics.scale).coerceIn(124.dp, 188.dp)
                )
                .padding(
                    horizontal = 0.dp,
                    vertical = (TvxLoadingTokens.StageVerticalPaddingDp.dp * metrics.scale).coerceIn(16.dp, 24.dp)
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Font size uses the scale clamped to 0.92..1.08, a tighter range than the spacing
            // uses, so the text grows less than the layout. At scale 1.2 the font is 1.08 × 32 =
            // 34.56sp.
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f),
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontSize = (metrics.scale.coerceIn(0.92f, 1.08f) * TvxLoadingTokens.StageTitleFontSp).sp,
                    lineHeight = (metrics.scale.coerceIn(0.92f, 1.08f) * TvxLoadingTokens.StageTitleLineHeightSp).sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = TvxLoadingTokens.StageTitleLetterSpacingSp.sp
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(
                modifier = Modifier.height(
                    (TvxLoadingTokens.StageWordmarkSpacingDp.dp * metrics.scale).coerceIn(14.dp, 22.dp)
                )
            )
            // These are the same width and gap tokens and clamps that the route overlay uses, so
            // both indicators match in size. Animation follows the UI profile.
            TvxQuietLoadingIndicator(
                animate = uiProfile.animatedLoadersEnabled,
                lineWidth = (TvxLoadingTokens.QuietLoaderLineWidthDp.dp * metrics.scale).coerceIn(32.dp, 46.dp),
                gap = (TvxLoadingTokens.QuietLoaderGapDp.dp * metrics.scale).coerceIn(12.dp, 18.dp)
            )
            // A null or blank subtitle drops both the spacer and the text, so no empty gap is left
            // under the indicator.
            if (!subtitle.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(
                    (TvxLoadingTokens.LabelSpacingDp.dp * metrics.scale).coerceIn(10.dp, 16.dp)
                ))
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.54f),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Normal,
                        letterSpacing = TvxLoadingTokens.StageLabelLetterSpacingSp.sp
                    ),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
fun TvxSkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
    baseColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    highlightColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.13f),
    animate: Boolean = true
) {
    // When animated, phase runs from 0 to 1 over 1600ms and back again, without end. When static,
    // it is fixed at 0.32. In both cases the value is a blend fraction between the two colors, not
    // an alpha.
    val phase = if (animate) {
        val infinite = rememberInfiniteTransition(label = "tvx-skeleton")
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 1_600,
                    easing = TvMotion.StandardEasing
                ),
                repeatMode = RepeatMode.Reverse
            ),
            label = "tvx-skeleton-pulse"
        ).value
    } else {
        TvxLoadingTokens.PulseAlpha
    }

    // The fill is blended from base to highlight by phase. With the default colors at phase 0.32,
    // the alpha comes out near 0.08 + 0.32 × 0.05 ≈ 0.096.
    Box(
        modifier = modifier
            .clip(shape)
            .background(lerp(baseColor, highlightColor, phase))
    )
}

/**
 * Shows a skeleton block in [shape] instead of [content] while [isShimmerVisible] is true.
 */
@Composable
fun ShimmerPlaceholder(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
    isShimmerVisible: Boolean,
    content: @Composable () -> Unit
) {
    // While the skeleton shows, `content` is out of the composition. Any state it remembers is
    // therefore rebuilt when it returns.
    Box(modifier = modifier) {
        if (isShimmerVisible) {
            TvxSkeletonBlock(
                modifier = Modifier.fillMaxSize(),
                shape = shape,
                animate = LocalTvUiProfile.current.animatedLoadersEnabled
            )
        } else {
            content()
        }
    }
}

@Composable
fun TvxQuietLoadingIndicator(
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    lineWidth: Dp = TvxLoadingTokens.QuietLoaderLineWidthDp.dp,
    gap: Dp = TvxLoadingTokens.QuietLoaderGapDp.dp,
    lineColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
    dotColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f)
) {
    // Each of these values is assigned exactly once, in whichever branch runs below, so the Row
    // can read them without defaults.
    val leftAlpha: Float
    val leftScale: Float
    val rightAlpha: Float
    val rightScale: Float
    val dotAlpha: Float
    val dotScale: Float
    // All six values share one infinite transition. Lines take 1300ms per direction and the dot
    // takes 1100ms, so the dot drifts in and out of phase with the lines over time.
    if (animate) {
        val infinite = rememberInfiniteTransition(label = "tvx-quiet-loader")
        val leftAlphaState = delayedFloat(
            infinite,
            TvxLoadingTokens.QuietLoaderLineAlphaMin,
            TvxLoadingTokens.QuietLoaderLineAlphaMax,
            TvxLoadingTokens.QuietLoaderLineDurationMs,
            0,
            TvMotion.StandardEasing,
            "tvx-quiet-line-alpha-a"
        )
        val leftScaleState = delayedFloat(
            infinite,
            TvxLoadingTokens.QuietLoaderLineScaleMin,
            TvxLoadingTokens.QuietLoaderLineScaleMax,
            TvxLoadingTokens.QuietLoaderLineDurationMs,
            0,
            TvMotion.StandardEasing,
            "tvx-quiet-line-scale-a"
        )
        // The right line gets a 120ms start offset. It holds its start value for that time, then
        // runs on the same period, so it trails the left line by 120ms in every cycle.
        val rightAlphaState = delayedFloat(
            infinite,
            TvxLoadingTokens.QuietLoaderLineAlphaMin,
            TvxLoadingTokens.QuietLoaderLineAlphaMax,
            TvxLoadingTokens.QuietLoaderLineDurationMs,
            TvxLoadingTokens.QuietLoaderSecondaryDelayMs,
            TvMotion.StandardEasing,
            "tvx-quiet-line-alpha-b"
        )
        val rightScaleState = delayedFloat(
            infinite,
            TvxLoadingTokens.QuietLoaderLineScaleMin,
            TvxLoadingTokens.QuietLoaderLineScaleMax,
            TvxLoadingTokens.QuietLoaderLineDurationMs,
            TvxLoadingTokens.QuietLoaderSecondaryDelayMs,
            TvMotion.StandardEasing,
            "tvx-quiet-line-scale-b"
        )
        val dotAlphaState = delayedFloat(
            infinite,
            TvxLoadingTokens.QuietLoaderDotAlphaStart,
            TvxLoadingTokens.QuietLoaderDotAlphaEnd,
            TvxLoadingTokens.QuietLoaderDotDurationMs,
            0,
            TvMotion.StandardEasing,
            "tvx-quiet-dot-alpha"
        )
        val dotScaleState = delayedFloat(
            infinite,
            TvxLoadingTokens.QuietLoaderDotScaleStart,
            TvxLoadingTokens.QuietLoaderDotScaleEnd,
            TvxLoadingTokens.QuietLoaderDotDurationMs,
            0,
            TvMotion.StandardEasing,
            "tvx-quiet-dot-scale"
        )
        // Reading `.value` during composition makes the indicator recompose on every animation
        // frame. The plain floats are then captured by the graphicsLayer blocks below.
        leftAlpha = leftAlphaState.value
        leftScale = leftScaleState.value
        rightAlpha = rightAlphaState.value
        rightScale = rightScaleState.value
        dotAlpha = dotAlphaState.value
        dotScale = dotScaleState.value
    } else {
        // Static poses sit inside the animated ranges: line alpha 0.18 lies within 0.12..0.30, and
        // line scale 0.92 lies within 0.82..1.0. The dot is brighter than its animated minimum.
        leftAlpha = TvxLoadingTokens.QuietLoaderLineAlphaMid
        leftScale = TvxLoadingTokens.QuietLoaderLineScaleMid
        rightAlpha = TvxLoadingTokens.QuietLoaderLineAlphaMid
        rightScale = TvxLoadingTokens.QuietLoaderLineScaleMid
        dotAlpha = TvxLoadingTokens.QuietLoaderDisabledDotAlpha
        dotScale = 1f
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        QuietIndicatorLine(
            width = lineWidth,
            color = lineColor,
            alpha = leftAlpha,
            scaleX = leftScale
        )
        // `graphicsLayer` comes before clip and background, so the dot can scale up to 1.25 (4dp
        // to 5dp) and fade without changing the Row's layout.
        Box(
            modifier = Modifier
                .size(TvxLoadingTokens.QuietLoaderDotSizeDp.dp)
                .graphicsLayer {
                    alpha = dotAlpha
                    scaleX = dotScale
                    scaleY = dotScale
                }
                .clip(CircleShape)
                .background(dotColor)
        )
        QuietIndicatorLine(
            width = lineWidth,
            color = lineColor,
            alpha = rightAlpha,
            scaleX = rightScale
        )
    }
}

/**
 * Dims the screen briefly and can flash a label when `transitionKey` changes. Progress 1 means
 * idle, and anything below 1 is drawn.
 */
@Composable
fun TvxRouteTransitionOverlay(
    transitionKey: Any?,
    label: String? = null,
    reducedMotion: Boolean = false,
    modifier: Modifier = Modifier
) {
    val uiProfile = LocalTvUiProfile.current
    val metrics = LocalTvMetrics.current
    // When disabled, nothing is remembered. If the overlay is later enabled, it starts unprimed
    // and ignores the first key it sees.
    if (!uiProfile.routeOverlayEnabled) return

    val density = LocalDensity.current
    // Progress starts at 1, which is the idle state, so nothing is drawn before a transition
    // plays.
    val progress = remember { Animatable(1f) }
    val skipActive = remember { mutableStateOf(false) }
    // A new key cancels any running animation and restarts this block, so fast route changes
    // restart from 0 and do not queue.
    LaunchedEffect(transitionKey) {
        // A null key neither primes nor plays; it ends a transition that it cancelled, so no
        // dimming stays drawn, and it leaves the priming from earlier keys unchanged.
        if (transitionKey == null) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // The first key only primes the overlay; later keys play the transition.
        if (!skipActive.value) {
            skipActive.value = true
            return@LaunchedEffect
        }
        // Snapping to 0 first gives full dimming at once. The animation then eases back to 1 over
        // 460ms, or 260ms under reduced motion.
        progress.snapTo(TvxLoadingTokens.RouteOverlayClearAlpha)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = if (reducedMotion) {
                    TvxLoadingTokens.RouteOverlayReducedDuration
                } else {
                    TvxLoadingTokens.RouteOverlayInDuration
                },
                easing = TvMotion.StandardEasing
            )
        )
    }

    // Until a non-null key has primed the overlay, nothing is drawn, even if progress is below 1.
    if (!skipActive.value) return

    val value = progress.value.coerceIn(0f, 1f)
    // Drawing stops just short of 1, so the last, almost invisible frames of the eased tail are
    // skipped.
    if (value >= 0.998f) return

    // Dimming falls linearly as progress rises. At value 0.5 without reduced motion, the alpha is
    // 0.5 × 0.12 = 0.06. With reduced motion it is 0.04.
    val overlayAlpha = ((1f - value) * if (reducedMotion) {
        TvxLoadingTokens.RouteOverlayReducedAlpha
    } else {
        TvxLoadingTokens.RouteOverlayAlpha
    }).coerceIn(0f, 1f)
    // The label fades in over progress 0..0.18, stays fully opaque up to 0.42, then fades out over
    // 0.42..1. At value 0.09 the alpha is 0.5 × 1 = 0.5. At value 0.71 it is 1 × (1 − 0.5) = 0.5.
    val contentAlpha = ((value / TvxLoadingTokens.RouteOverlayContentStart).coerceIn(0f, 1f) *
            (1f - ((value - TvxLoadingTokens.RouteOverlayExitStart) / TvxLoadingTokens.RouteOverlayExitSpan).coerceIn(0f, 1f)))
        .coerceIn(0f, 1f)
    // The label slides from 12dp below its place up to 0 by progress 0.42, then rises to 8dp above
    // its place by 1. At 0.21 the offset is 6dp. At 0.71 it is −4dp.
    val offsetDp = when {
        value < TvxLoadingTokens.RouteOverlayExitStart -> {
            val phase = (value / TvxLoadingTokens.RouteOverlayExitStart).coerceIn(0f, 1f)
            (1f - phase) * TvxLoadingTokens.RouteOverlayEnterDistanceDp
        }
        else -> {
            val phase = ((value - TvxLoadingTokens.RouteOverlayExitStart) / TvxLoadingTokens.RouteOverlayExitSpan).coerceIn(0f, 1f)
            -phase * TvxLoadingTokens.RouteOverlayExitDistanceDp
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = overlayAlpha)),
        contentAlignment = Alignment.Center
    ) {
        // At progress 0 the content alpha is exactly 0, so the label column is left out until it
        // can be seen.
        if (!label.isNullOrBlank() && contentAlpha > 0.001f) {
            Column(
                modifier = Modifier
                    .graphicsLayer {
                        alpha = contentAlpha
                        // The offset is kept in dp and turned into pixels inside the layer block,
                        // so the slide distance keeps the same visual size across densities.
                        translationY = with(density) { offsetDp.dp.toPx() }
                    },
                verticalArrangement = Arrangement.spacedBy(
                    (TvxLoadingTokens.PhaseWordmarkSpacingDp.dp * metrics.scale).coerceIn(14.dp, 22.dp)
                ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label,
                    color = Color.White.copy(alpha = 0.92f),
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = (metrics.scale.coerceIn(0.92f, 1.08f) * TvxLoadingTokens.PhaseTitleFontSp).sp,
                        lineHeight = (metrics.scale.coerceIn(0.92f, 1.08f) * TvxLoadingTokens.PhaseTitleLineHeightSp).sp,
                        fontWeight = FontWeight.Normal,
                        letterSpacing = TvxLoadingTokens.PhaseTitleLetterSpacingSp.sp
                    ),
                    textAlign = TextAlign.Center
                )
                // Animation here follows `reducedMotion`, not the UI profile. White colors keep
                // the indicator visible over the black scrim.
                TvxQuietLoadingIndicator(
                    animate = !reducedMotion,
                    lineWidth = (TvxLoadingTokens.QuietLoaderLineWidthDp.dp * metrics.scale).coerceIn(32.dp, 46.dp),
                    gap = (TvxLoadingTokens.QuietLoaderGapDp.dp * metrics.scale).coerceIn(12.dp, 18.dp),
                    lineColor = Color.White.copy(alpha = 0.12f),
                    dotColor = Color.White.copy(alpha = 0.58f)
                )
            }
        }
    }
}

@Composable
fun TvxInlineLoadingLabel(
    text: String,
    modifier: Modifier = Modifier
) {
    // The scale sets the gaps and line widths, but the label text keeps the theme's bodyMedium
    // size.
    val metrics = LocalTvMetrics.current
    val uiProfile = LocalTvUiProfile.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            (TvxLoadingTokens.InlineLabelGapDp.dp * metrics.scale).coerceIn(8.dp, 12.dp)
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.84f),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Normal
            )
        )
        // The lines are shorter here: 24dp times scale, clamped to 20..28dp. The gap reuses the
        // label gap token so the spacing stays even across the row.
        TvxQuietLoadingIndicator(
            animate = uiProfile.animatedLoadersEnabled,
            lineWidth = (TvxLoadingTokens.InlineLineWidthDp.dp * metrics.scale).coerceIn(20.dp, 28.dp),
            gap = (TvxLoadingTokens.InlineLabelGapDp.dp * metrics.scale).coerceIn(8.dp, 12.dp)
        )
    }
}

/**
 * Draws a 1dp-tall capsule. Alpha and horizontal scale are applied in the layer, which scales
 * around the center by default, so the width in layout never changes. The layer alpha multiplies
 * the color's own alpha, so at the 0.30 peak the default line shows about 0.12 × 0.30 = 0.036.
 */
@Composable
private fun QuietIndicatorLine(
    width: Dp,
    color: Color,
    alpha: Float,
    scaleX: Float
) {
    Box(
        modifier = Modifier
            .width(width)
            .height(TvxLoadingTokens.QuietLoaderLineHeightDp.dp)
            .graphicsLayer {
                this.alpha = alpha
                this.scaleX = scaleX
            }
            .clip(CircleShape)
            .background(color)
    )
}

/**
 * Wraps `animateFloat` with a tween that reverses and repeats without end. A full out-and-back
 * cycle takes twice `durationMillis`, which is 2600ms for the lines. `delayMillis` sets a start
 * offset on the shared transition, and the offset carries into every later cycle.
 */
@Composable
private fun delayedFloat(
    transition: InfiniteTransition,
    initialValue: Float,
    targetValue: Float,
    durationMillis: Int,
    delayMillis: Int,
    easing: Easing,
    label: String
): State<Float> {
    return transition.animateFloat(
        initialValue = initialValue,
        targetValue = targetValue,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis,
                easing = easing
            ),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(delayMillis)
        ),
        label = label
    )
}
