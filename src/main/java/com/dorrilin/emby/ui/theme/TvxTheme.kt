package com.dorrilin.emby.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import com.dorrilin.emby.ui.tv.TvDesignTokens
import com.dorrilin.emby.ui.tv.TvMetrics
import com.dorrilin.emby.ui.tv.TvViewportClass
import com.dorrilin.emby.ui.tv.rememberTvUiProfile

// Colours of the stage, scaffold and panels in ui/tv and ui/components.
private val TvxColorScheme = darkColorScheme(
    primary = Color(0xFF7C92FF),
    background = Color(0xFF0B0C10),
    surface = Color(0xFF121318),
    surfaceVariant = Color(0xFF14181D),
    onBackground = Color(0xFFE7F2FF),
    onSurface = Color(0xFFE7F2FF),
    tertiary = Color(0xFF9ED8A8),
)

/**
 * Scale against a 960dp-wide TV screen (1080p at xhdpi), clamped to 0.5..2. The viewport class
 * follows the width in dp.
 */
private fun tvMetricsFor(screenWidthDp: Int): TvMetrics {
    val scale = (screenWidthDp / 960f).coerceIn(0.5f, 2f)
    return TvMetrics(
        scale = scale,
        safePadH = TvDesignTokens.ParentSafeHorizontal * scale,
        safePadV = TvDesignTokens.ParentSafeVertical * scale,
        screenPad = TvDesignTokens.ParentSafeHorizontal * scale,
        rowGap = TvDesignTokens.RowGap * scale,
        itemGap = TvDesignTokens.ItemGap * scale,
        bottomListPad = TvDesignTokens.BottomListPadding * scale,
        posterW = TvDesignTokens.PosterWidth * scale,
        posterWLandscape = TvDesignTokens.PosterLandscapeWidth * scale,
        navCardW = TvDesignTokens.NavCardWidth * scale,
        navCardH = TvDesignTokens.NavCardHeight * scale,
        gridMinCell = TvDesignTokens.GridMinCell * scale,
        viewportClass = when {
            screenWidthDp < 900 -> TvViewportClass.COMPACT
            screenWidthDp < 1200 -> TvViewportClass.STANDARD
            screenWidthDp < 1600 -> TvViewportClass.LARGE
            else -> TvViewportClass.XLARGE
        },
    )
}

/** App theme: the dark colour scheme, and the TV metrics and UI profile for this screen. */
@Composable
fun TvxTheme(content: @Composable () -> Unit) {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val metrics = remember(screenWidthDp) { tvMetricsFor(screenWidthDp) }
    val profile = rememberTvUiProfile()
    MaterialTheme(colorScheme = TvxColorScheme, typography = Typography()) {
        // Text outside a Surface reads on the dark stage.
        CompositionLocalProvider(
            LocalContentColor provides TvxColorScheme.onBackground,
            LocalTvMetrics provides metrics,
            LocalTvUiProfile provides profile,
            content = content,
        )
    }
}
