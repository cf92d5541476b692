/*
 * Paints a full-screen TV background and lays out the caller's content inside padding taken from
 * the current LocalTvMetrics, optionally capped to a centred maximum width. The background brushes
 * are built in drawWithCache from the measured size and painted behind the content in
 * onDrawBehind. Content always sits at top-start, either of the padded area or of a width-capped
 * box centred at its top.
 */
package com.dorrilin.emby.ui.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Base de pantalla TV con padding global + fondo más premium (sin foto).
 * - gradiente vertical
 * - glows suaves (más diseño)
 */
@Composable
fun TvScaffold(
    modifier: Modifier = Modifier,
    centerMaxWidth: Dp? = null, // 👈 null = sin máximo
    content: @Composable () -> Unit
) {
    val tv = LocalTvMetrics.current
    // The theme colour is read during composition because MaterialTheme is only readable there;
    // the draw lambdas capture it.
    val bg = MaterialTheme.colorScheme.background

    Box(
        modifier = modifier
            .fillMaxSize()
            .drawWithCache {
                // The brushes depend on size, so drawWithCache rebuilds them only when the size or
                // captured state changes. For a 1920×1080 area the top glow is centred at (960,
                // -108) with radius about 806, so its centre lies above the top edge and only its
                // lower part shows.
                val w = size.width
                val h = size.height

                // Base vertical (oscuro arriba hacia el color de fondo)
                val vertical = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF121317),
                        bg
                    ),
                    startY = 0f,
                    endY = h
                )

                // Glow arriba (diseño)
                val topGlow = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.065f),
                        Color.Transparent
                    ),
                    center = Offset(w * 0.50f, -h * 0.10f),
                    radius = w * 0.42f
                )

                // Glow lateral (equilibrio)
                val sideGlow = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF7C92FF).copy(alpha = 0.055f),
                        Color.Transparent
                    ),
                    center = Offset(w * 0.82f, h * 0.16f),
                    radius = w * 0.24f
                )

                onDrawBehind {
                    // Each drawRect paints over the previous one, so the two translucent glows
                    // blend on top of the gradient rather than being hidden by it.
                    drawRect(color = bg) // fallback por seguridad
                    drawRect(brush = vertical)
                    drawRect(brush = topGlow)
                    drawRect(brush = sideGlow)
                }
            }
    ) {
        // A null cap lets content fill the whole padded area; any value takes the centred branch
        // below.
        if (centerMaxWidth == null) {
            Box(
                modifier = Modifier.Companion
                    .fillMaxSize()
                    .padding(horizontal = tv.safePadH, vertical = tv.safePadV),
                contentAlignment = Alignment.Companion.TopStart
            ) {
                content()
            }
        } else {
            // ✅ máximo real del contenido, PERO centrado
            Box(
                modifier = Modifier.Companion
                    .fillMaxSize()
                    .padding(horizontal = tv.safePadH, vertical = tv.safePadV),
                contentAlignment = Alignment.Companion.TopCenter
            ) {
                // widthIn caps the available width at centerMaxWidth, then fillMaxSize fills up to
                // that cap. The parent's TopCenter centres the capped box.
                Box(
                    modifier = Modifier.Companion
                        .widthIn(max = centerMaxWidth)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Companion.TopStart
                ) {
                    content()
                }
            }
        }
    }
}
