/*
 * Draws ASS subtitles from an external file over the player. It builds a DirectAssRenderer off the
 * main thread, tells it the overlay's pixel size, and polls it for frames. The renderer and its
 * image list are tied to filePath, so switching files drops both and starts again. A loop asks the
 * renderer for the frame at the provider's current position every 40 ms, and the Canvas paints
 * whatever images the loop last stored.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

import com.dorrilin.emby.diag.AppLog

import io.github.peerless2012.ass.AssTex

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun ExternalAssOverlay(
    filePath: String,
    positionMsProvider: (() -> Long)?,
    modifier: Modifier = Modifier
) {
    // Keyed on filePath, so a new file resets the size, renderer and images together.
    var overlaySize by remember(filePath) { mutableStateOf(IntSize.Zero) }
    var renderer by remember(filePath) { mutableStateOf<DirectAssRenderer?>(null) }
    var images by remember(filePath) { mutableStateOf<List<AssTex>>(emptyList()) }
    // rememberUpdatedState lets the running poll loop see a new provider lambda without
    // restarting.
    val currentPositionMsProvider = rememberUpdatedState(positionMsProvider)

    LaunchedEffect(filePath) {
        renderer = null
        images = emptyList()
        // If construction throws, renderer stays null, so the viewport and polling effects return
        // early and nothing is drawn.
        renderer = withContext(Dispatchers.IO) {
            runCatching { DirectAssRenderer(filePath) }
                .onFailure { AppLog.w("Player", "外挂 ASS 初始化失败: ${it.message.orEmpty()}", it) }
                .getOrNull()
        }
        if (renderer != null) {
            AppLog.w("Player", "外挂 ASS 直连渲染已启用: ${File(filePath).name}")
        }
    }

    LaunchedEffect(renderer, overlaySize) {
        val r = renderer ?: return@LaunchedEffect
        // A zero size, such as before the first layout, is skipped so the renderer never gets an
        // empty viewport.
        if (overlaySize.width > 0 && overlaySize.height > 0) {
            r.updateViewport(overlaySize)
        }
    }

    LaunchedEffect(renderer) {
        val r = renderer ?: return@LaunchedEffect
        while (isActive) {
            val positionMsProvider = currentPositionMsProvider.value
            // With no provider, subtitles are cleared but polling continues until a provider
            // appears.
            if (positionMsProvider == null) {
                images = emptyList()
                delay(40)
                continue
            }
            val frame = runCatching { r.renderFrame(positionMsProvider()) }
                .onFailure { AppLog.w("Player", "外挂 ASS 渲染失败: ${it.message.orEmpty()}", it) }
                .getOrNull()
            val current = frame
            if (current == null) {
                images = emptyList()
            } else if (current.changed != 0) {
                images = current.images?.toList().orEmpty()
            }
            delay(40)
        }
    }

    DisposableEffect(filePath) {
        onDispose {
            renderer = null
            images = emptyList()
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { overlaySize = it }
    ) {
        // Each texture is drawn unscaled at its own x,y offset.
        images.forEach { tex ->
            drawImage(
                image = tex.bitmap.asImageBitmap(),
                topLeft = Offset(tex.x, tex.y)
            )
        }
    }
}
