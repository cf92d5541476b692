package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvMetrics
import com.dorrilin.emby.ui.tv.TvViewportClass
import com.dorrilin.emby.ui.tv.focusSafeInset

private val MediaLibraryPageBackground = Color(0xFF090A0C)

private data class MediaLibraryDemoPreset(
    val gridColumns: Int,
    val safe: Dp,
    val sectionGap: Dp,
    val tabTextPx: Int,
    val chromeTextPx: Int,
    val posterCorner: Dp,
)

/**
 * Only the sides are inset, so content starts at the top edge and runs to the bottom.
 */
private fun mediaLibraryScaffoldPadding(preset: MediaLibraryDemoPreset): PaddingValues =
    PaddingValues(
        start = preset.safe,
        top = 0.dp,
        end = preset.safe,
        bottom = 0.dp,
    )

/**
 * Half-plus of the side inset, clamped to 12–18dp: XLARGE 34×0.55=18.7 becomes 18dp, LARGE gives
 * 15.4dp, and the fallback 24×0.55 gives 13.2dp.
 */
private fun mediaLibraryTopChromeOffset(preset: MediaLibraryDemoPreset): Dp =
    (preset.safe * 0.55f).coerceIn(12.dp, 18.dp)

/**
 * The bottom gets the focus-safe inset as well, so the last grid row is not flush with the screen
 * edge.
 */
private fun mediaLibraryGridContentPadding(tv: TvMetrics): PaddingValues =
    PaddingValues(
        start = tv.focusSafeInset,
        top = 0.dp,
        end = tv.focusSafeInset,
        bottom = tv.focusSafeInset,
    )

@Composable
fun MediaLibraryDemoScaffold(content: @Composable ColumnScope.() -> Unit) {
    val preset = rememberMediaLibraryDemoPreset()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MediaLibraryPageBackground)
            .drawWithCache { onDrawBehind {} },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(mediaLibraryScaffoldPadding(preset)),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

@Composable
private fun rememberMediaLibraryDemoPreset(): MediaLibraryDemoPreset {
    // The preset follows the nearest TvMetrics provider.
    val tv = LocalTvMetrics.current
    return resolveMediaLibraryDemoPreset(tv)
}

/**
 * Any viewport class other than XLARGE or LARGE gets the six-column preset, so a new class lands
 * there until it is matched.
 */
private fun resolveMediaLibraryDemoPreset(tv: TvMetrics): MediaLibraryDemoPreset =
    when (tv.viewportClass) {
        TvViewportClass.XLARGE -> MediaLibraryDemoPreset(
            gridColumns = 8,
            safe = 34.dp,
            sectionGap = 22.dp,
            tabTextPx = 32,
            chromeTextPx = 13,
            posterCorner = 20.dp,
        )

        TvViewportClass.LARGE -> MediaLibraryDemoPreset(
            gridColumns = 7,
            safe = 28.dp,
            sectionGap = 18.dp,
            tabTextPx = 28,
            chromeTextPx = 12,
            posterCorner = 18.dp,
        )

        else -> MediaLibraryDemoPreset(
            gridColumns = 6,
            safe = 24.dp,
            sectionGap = 16.dp,
            tabTextPx = 26,
            chromeTextPx = 12,
            posterCorner = 16.dp,
        )
    }
