/*
 * Picks a TvUiProfile for the running device and shares it with composables through a composition
 * local. rememberTvUiProfile tests the DeviceProfile checks in order and the first match wins. The
 * result is remembered, so the checks run only when this call first enters composition.
 * LocalTvUiProfile falls back to the default profile when no value is provided.
 */
@file:JvmName("TvUiProfileKt")

package com.dorrilin.emby.ui.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.data.DeviceProfile

/**
 * Serves both as the fallback tier and as the local's value when nothing is provided.
 */
private val DefaultTvUiProfile = TvUiProfile(
    reducedMotion = false,
    routeOverlayEnabled = true,
    animatedLoadersEnabled = true,
    animateFocusDecorations = true,
    defaultFocusShadowElevation = 8.dp,
    focusShadowFactor = 0.62f,
    focusScaleFactor = 0.96f,
    focusLiftFactor = 0.92f,
    heroNavSelectionDelayMs = 80L,
    contentImageCrossfadeMillis = 70,
    heroImageCrossfadeMillis = 120,
    chromeImageCrossfadeMillis = 40
)

/**
 * Static local: providing a different value recomposes the whole subtree below the provider, not
 * only the places that read it.
 */
val LocalTvUiProfile: ProvidableCompositionLocal<TvUiProfile> = staticCompositionLocalOf { DefaultTvUiProfile }

@Composable
fun rememberTvUiProfile(): TvUiProfile = remember {
    when {
        // The zero shadow and lift factors make resolveFocusShadow and resolveFocusedLift return
        // 0.dp. A scale request of 1.1 shrinks to 1.032.
        DeviceProfile.isLowEndUiDevice() -> TvUiProfile(
            reducedMotion = true,
            routeOverlayEnabled = false,
            animatedLoadersEnabled = false,
            animateFocusDecorations = false,
            defaultFocusShadowElevation = 0.dp,
            focusShadowFactor = 0f,
            focusScaleFactor = 0.32f,
            focusLiftFactor = 0f,
            heroNavSelectionDelayMs = 72L,
            contentImageCrossfadeMillis = 0,
            heroImageCrossfadeMillis = 0,
            chromeImageCrossfadeMillis = 0
        )

        // Keeps the route overlay on and leaves small nonzero shadow and lift factors, unlike the
        // tier above.
        DeviceProfile.isPerformanceConstrainedDevice() -> TvUiProfile(
            reducedMotion = true,
            routeOverlayEnabled = true,
            animatedLoadersEnabled = false,
            animateFocusDecorations = false,
            defaultFocusShadowElevation = 0.dp,
            focusShadowFactor = 0.1f,
            focusScaleFactor = 0.48f,
            focusLiftFactor = 0.18f,
            heroNavSelectionDelayMs = 60L,
            contentImageCrossfadeMillis = 0,
            heroImageCrossfadeMillis = 0,
            chromeImageCrossfadeMillis = 0
        )

        // A scale factor above 1 amplifies requests, for example 1.1 becomes 1.104, but
        // maxFocusedScale still caps the result.
        DeviceProfile.isHighEndUiDevice() -> TvUiProfile(
            reducedMotion = false,
            routeOverlayEnabled = true,
            animatedLoadersEnabled = true,
            animateFocusDecorations = true,
            defaultFocusShadowElevation = 10.dp,
            focusShadowFactor = 0.8f,
            focusScaleFactor = 1.04f,
            focusLiftFactor = 1f,
            heroNavSelectionDelayMs = 70L,
            contentImageCrossfadeMillis = 110,
            heroImageCrossfadeMillis = 170,
            chromeImageCrossfadeMillis = 70
        )

        else -> DefaultTvUiProfile
    }
}
