package com.dorrilin.emby.ui.tv

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Shared TV transition timings and curves. */
object TvMotion {
    /**
     * Entering curve: both control points end at y=1, so motion decelerates without overshoot.
     * ExitEasing starts slow and speeds up.
     */
    val StandardEasing: Easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    val ExitEasing: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    /**
     * Damping just under 1 gives a barely visible overshoot. Springs have no fixed duration and
     * carry velocity when focus moves mid-animation.
     */
    val FocusScaleSpec: FiniteAnimationSpec<Float> = spring<Float>(
        dampingRatio = 0.92f,
        stiffness = 620f,
    )
    val FocusDpSpec: FiniteAnimationSpec<Dp> = spring<Dp>(
        dampingRatio = 0.94f,
        stiffness = 560f,
    )
    val FocusColorSpec: FiniteAnimationSpec<Color> = tween(
        durationMillis = 170,
        easing = StandardEasing,
    )
    val FocusAlphaSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = 120,
        easing = StandardEasing,
    )

    fun routeEnter(reducedMotion: Boolean = false): EnterTransition {
        // The fade ends at 12 + 150 = 162ms, before the 210ms slide and scale, so content is
        // opaque while still settling.
        val fade = fadeIn(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 120 else 150,
                delayMillis = if (reducedMotion) 8 else 12,
                easing = StandardEasing,
            ),
        )
        // Reduced motion drops the slide and keeps only a 0.2% scale alongside the fade.
        if (reducedMotion) {
            return fade + scaleIn(
                initialScale = 0.998f,
                animationSpec = tween(durationMillis = 140, easing = StandardEasing),
            )
        }
        return fade +
            slideInHorizontally(
                initialOffsetX = { width -> width / 36 },
                animationSpec = tween(durationMillis = 210, easing = StandardEasing),
            ) +
            scaleIn(
                initialScale = 0.994f,
                animationSpec = tween(durationMillis = 210, easing = StandardEasing),
            )
    }

    fun routeExit(reducedMotion: Boolean = false): ExitTransition {
        // The fade is done at 120ms while slide and scale run to 170ms, so the last 50ms move
        // invisible content.
        val fade = fadeOut(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 100 else 120,
                easing = ExitEasing,
            ),
        )
        if (reducedMotion) {
            return fade + scaleOut(
                targetScale = 1.002f,
                animationSpec = tween(durationMillis = 120, easing = ExitEasing),
            )
        }
        return fade +
            slideOutHorizontally(
                targetOffsetX = { width -> -width / 44 },
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            ) +
            scaleOut(
                targetScale = 1.004f,
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            )
    }

    /**
     * Back navigation mirrors the forward route: pop enter slides in from the left, pop exit
     * leaves to the right.
     */
    fun routePopEnter(reducedMotion: Boolean = false): EnterTransition {
        val fade = fadeIn(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 110 else 140,
                delayMillis = if (reducedMotion) 8 else 10,
                easing = StandardEasing,
            ),
        )
        if (reducedMotion) {
            return fade + scaleIn(
                initialScale = 0.998f,
                animationSpec = tween(durationMillis = 130, easing = StandardEasing),
            )
        }
        return fade +
            slideInHorizontally(
                initialOffsetX = { width -> -width / 40 },
                animationSpec = tween(durationMillis = 200, easing = StandardEasing),
            ) +
            scaleIn(
                initialScale = 0.995f,
                animationSpec = tween(durationMillis = 200, easing = StandardEasing),
            )
    }

    fun routePopExit(reducedMotion: Boolean = false): ExitTransition {
        val fade = fadeOut(
            animationSpec = tween(
                durationMillis = if (reducedMotion) 96 else 115,
                easing = ExitEasing,
            ),
        )
        if (reducedMotion) {
            return fade + scaleOut(
                targetScale = 1.002f,
                animationSpec = tween(durationMillis = 120, easing = ExitEasing),
            )
        }
        return fade +
            slideOutHorizontally(
                targetOffsetX = { width -> width / 40 },
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            ) +
            scaleOut(
                targetScale = 1.003f,
                animationSpec = tween(durationMillis = 170, easing = ExitEasing),
            )
    }
}
