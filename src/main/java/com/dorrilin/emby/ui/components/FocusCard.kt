/*
 * Wraps arbitrary content in a clickable, focusable Material Surface whose scale, lift, border,
 * shadow, tonal elevation and container colour follow a single effective focus flag. That flag
 * combines the enabled state with either the caller's visualFocused override or the focus state
 * tracked by the card itself. Every visual value is computed in one of two ways. Under the
 * profile's reduced motion it is set directly. Otherwise it is driven by one shared transition.
 * Both the card and the bringIntoViewOnFocus modifier can scroll a newly focused item into view,
 * at most once per throttle interval, from a remembered coroutine scope.
 */
package com.dorrilin.emby.ui.components

import android.os.SystemClock
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dorrilin.emby.ui.tv.TvDesignTokens
import com.dorrilin.emby.ui.tv.TvMotion
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import kotlinx.coroutines.launch

/**
 * Stable D-pad focusable container with TV focus feedback.
 *
 * When [visualFocused] is set, visuals follow that flag while D-pad focus still routes through
 * this node.
 */
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(8.dp),
    focusedScale: Float = 1.028f,
    maxFocusedScale: Float = 1.055f,
    focusedLiftY: Dp = 5.dp,
    contentPadding: Dp = 12.dp,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    focusedContainerColor: Color = containerColor,
    tonalElevationFocused: Dp = 0.dp,
    tonalElevationUnfocused: Dp = 0.dp,
    shadowElevationFocused: Dp? = null,
    shadowElevationUnfocused: Dp? = null,
    /**
     * Scrolls this item into the viewport when it gains D-pad focus.
     */
    autoBringIntoView: Boolean = false,
    /** Minimum interval between bring-into-view requests. */
    bringIntoViewMinIntervalMs: Long = 90L,
    visualFocused: Boolean? = null,
    focusedBorderColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.98f),
    focusedBorderWidth: Dp = TvDesignTokens.FocusBorderWidth,
    onFocusStateChanged: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val profile = LocalTvUiProfile.current
    // Holds the last focus state reported by the focus callback, and is false while disabled. It
    // still updates when visualFocused overrides the visuals.
    var focused by remember { mutableStateOf(false) }
    // Uptime of the last bring-into-view launch. Because it starts at 0, the first request passes
    // once uptime reaches the interval.
    var lastBringIntoViewAtMs by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    // Keyed on autoBringIntoView, so toggling the flag creates or drops the requester. It is null
    // whenever the feature is off.
    val bringIntoViewRequester =
        remember(autoBringIntoView) {
            if (autoBringIntoView) BringIntoViewRequester() else null
        }
    val interactionSource = remember { MutableInteractionSource() }
    // Clamps the scale into the range from 1 to the maximum. For example, 1.028 with a maximum of
    // 1.055 stays 1.028, and 1.2 becomes 1.055. A maximum of 0.9 is raised to 1, so the scale
    // becomes 1.
    val cappedScale = focusedScale.coerceIn(1f, maxFocusedScale.coerceAtLeast(1f))
    // This single flag drives all visuals and the zIndex. A disabled card never looks focused,
    // even when visualFocused is true.
    val effectiveFocused = enabled && (visualFocused ?: focused)
    val appliedFocusedScale = profile.resolveFocusedScale(cappedScale, maxFocusedScale)
    val appliedFocusedLift = profile.resolveFocusedLift(focusedLiftY)
    val scaleSpec = if (profile.reducedMotion) snap() else TvMotion.FocusScaleSpec
    val dpSpec = if (profile.reducedMotion) snap() else TvMotion.FocusDpSpec
    val resolvedShadowFocused = shadowElevationFocused?.let { profile.resolveFocusShadow(it) }
    val resolvedShadowUnfocused = shadowElevationUnfocused?.let { profile.resolveFocusShadow(it) }
    // Shadow, tonal elevation, border and container colour snap when the profile turns off
    // decoration animation. Scale and lift still use their own specs.
    val liteDpSpec = if (profile.animateFocusDecorations) dpSpec else snap()
    val liteColorSpec =
        if (profile.animateFocusDecorations) TvMotion.FocusColorSpec else snap()

    val animatedScale: Float
    val liftPx: Dp
    val borderColor: Color
    val animatedShadow: Dp
    val animatedTonal: Dp
    val animatedContainer: Color
    // With reduced motion there is no transition, so each value jumps straight to its target for
    // the current focus state.
    if (profile.reducedMotion) {
        animatedScale = when {
            !enabled -> 1f
            effectiveFocused -> appliedFocusedScale
            else -> 1f
        }
        liftPx = when {
            !effectiveFocused || !enabled -> 0.dp
            else -> appliedFocusedLift
        }
        borderColor = when {
            effectiveFocused && enabled -> focusedBorderColor
            else -> focusedBorderColor.copy(alpha = 0f)
        }
        animatedShadow = when {
            !enabled -> 0.dp
            effectiveFocused -> resolvedShadowFocused ?: profile.defaultFocusShadowElevation
            else -> resolvedShadowUnfocused ?: 0.dp
        }
        animatedTonal =
            if (effectiveFocused) tonalElevationFocused else tonalElevationUnfocused
        animatedContainer = when {
            !enabled -> containerColor.copy(alpha = 0.55f)
            effectiveFocused -> focusedContainerColor
            else -> containerColor
        }
    } else {
        // All six animated values share this transition, keyed on effectiveFocused, so they move
        // together whenever focus flips.
        val transition = updateTransition(targetState = effectiveFocused, label = "focusCardTransition")
        animatedScale = transition.animateFloat(
            transitionSpec = { scaleSpec },
            label = "focusCardScale",
        ) { isFocused ->
            when {
                !enabled -> 1f
                isFocused -> appliedFocusedScale
                else -> 1f
            }
        }.value
        // Lift is a Dp that graphicsLayer later converts to pixels and negates, which moves the
        // card upward.
        liftPx = transition.animateDp(
            transitionSpec = { dpSpec },
            label = "focusCardLiftY",
        ) { isFocused ->
            when {
                !isFocused || !enabled -> 0.dp
                else -> appliedFocusedLift
            }
        }.value
        // Fades the ring out to a transparent copy of its focused colour rather than to another
        // hue.
        borderColor = transition.animateColor(
            transitionSpec = { liteColorSpec },
            label = "focusCardBorderColor",
        ) { isFocused ->
            when {
                isFocused && enabled -> focusedBorderColor
                else -> focusedBorderColor.copy(alpha = 0f)
            }
        }.value
        animatedShadow = transition.animateDp(
            transitionSpec = { liteDpSpec },
            label = "focusCardShadowElevation",
        ) { isFocused ->
            when {
                !enabled -> 0.dp
                isFocused -> resolvedShadowFocused ?: profile.defaultFocusShadowElevation
                else -> resolvedShadowUnfocused ?: 0.dp
            }
        }.value
        // Depends only on the focus state. effectiveFocused is already false while the card is
        // disabled.
        animatedTonal = transition.animateDp(
            transitionSpec = { liteDpSpec },
            label = "focusCardTonalElevation",
        ) { isFocused ->
            if (isFocused) tonalElevationFocused else tonalElevationUnfocused
        }.value
        animatedContainer = transition.animateColor(
            transitionSpec = { liteColorSpec },
            label = "focusCardContainerColor",
        ) { isFocused ->
            when {
                !enabled -> containerColor.copy(alpha = 0.55f)
                isFocused -> focusedContainerColor
                else -> containerColor
            }
        }.value
    }

    // Border on Surface (below scale) so the ring stays on the visible card edge.
    val borderModifier =
        if (borderColor.alpha > 0.01f) {
            // The border is applied only while its alpha is above 0.01, so a faded-out ring adds
            // no border modifier.
            Modifier.border(focusedBorderWidth, borderColor, shape)
        } else {
            Modifier
        }

    // graphicsLayer is added only while the scale is above 1.0005 or the lift is non-zero, so an
    // idle card carries no layer.
    val scaleModifier =
        if (animatedScale > 1.0005f || liftPx != 0.dp) {
            Modifier
                .graphicsLayer {
                    scaleX = animatedScale
                    scaleY = animatedScale
                    translationY = -liftPx.toPx()
                }
        } else {
            Modifier
        }

    val bringIntoViewModifier =
        if (autoBringIntoView && bringIntoViewRequester != null) {
            Modifier.bringIntoViewRequester(bringIntoViewRequester)
        } else {
            Modifier
        }

    // The modifier order places zIndex first, so a focused card draws above its siblings. Next
    // come the requester and focus observer, then the clickable focus target, and finally scale,
    // shadow and border. Shadow and border therefore move with the scaled, lifted layer.
    Surface(
        modifier =
            modifier
                .zIndex(if (effectiveFocused) 2f else 0f)
                .then(bringIntoViewModifier)
                .onFocusChanged { state ->
                    val nowFocused = enabled && state.hasFocus
                    // Only a false-to-true change counts as gaining focus. hasFocus is also true
                    // when a child holds focus.
                    val gainedFocus = !focused && nowFocused
                    focused = nowFocused
                    // Called on every focus event rather than only when the value changes, so
                    // listeners may see the same value twice.
                    onFocusStateChanged?.invoke(nowFocused)
                    if (gainedFocus && autoBringIntoView && bringIntoViewRequester != null) {
                        val now = SystemClock.uptimeMillis()
                        // A negative interval is treated as 0. With 90 ms and a last launch at
                        // 1000, focus at 1050 is skipped (a 50 ms gap) and focus at 1100 launches
                        // (a 100 ms gap).
                        val throttleMs = bringIntoViewMinIntervalMs.coerceAtLeast(0L)
                        if (now - lastBringIntoViewAtMs >= throttleMs) {
                            lastBringIntoViewAtMs = now
                            scope.launch {
                                // Runs asynchronously in the remembered scope, and any failure
                                // from the scroll request is discarded.
                                runCatching { bringIntoViewRequester.bringIntoView() }
                            }
                        }
                    }
                }
                // The focus target sits ahead of the lift and scale, so D-pad focus search sees the
                // card where it stands: lifted, its bottom edge rose above its row neighbours', and
                // Down moved to them.
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ).then(scaleModifier)
                .shadow(animatedShadow, shape, clip = false)
                .then(borderModifier),
        shape = shape,
        color = animatedContainer,
        tonalElevation = animatedTonal,
    ) {
        // The padding sits inside the Surface, so content is inset from the shape's edge and
        // border.
        Box(modifier = Modifier.padding(contentPadding)) {
            content()
        }
    }
}

/**
 * Apply bring-into-view on focus, throttled to one request per 90 ms.
 */
@Composable
fun Modifier.bringIntoViewOnFocus(enabled: Boolean = true): Modifier {
    // Kept per call site, so each modified element throttles independently of the others.
    var lastBringIntoViewAtMs by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    // Unlike in FocusCard, the requester is always created and attached, even while enabled is
    // false.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    return this.bringIntoViewRequester(bringIntoViewRequester)
        .onFocusChanged { state ->
            if (!enabled) return@onFocusChanged
            // Any event with hasFocus true triggers a request, including moves of focus between
            // children. It does not require a fresh gain of focus, unlike the card.
            if (state.hasFocus) {
                val now = SystemClock.uptimeMillis()
                val throttleMs = 90L
                // The interval is fixed here, with no parameter. Requests arriving less than 90 ms
                // after the previous launch are dropped.
                if (now - lastBringIntoViewAtMs < throttleMs) return@onFocusChanged
                lastBringIntoViewAtMs = now
                scope.launch {
                    runCatching { bringIntoViewRequester.bringIntoView() }
                }
            }
        }
}
