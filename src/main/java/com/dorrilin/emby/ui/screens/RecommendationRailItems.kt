/*
 * Builds a LazyListScope block that emits one RecommendationCard per item, keyed by item id. Only
 * the first card receives the shared focusRequester and the onPrimaryItemFocusSettled callback, so
 * outside code can focus the start of the rail and react once it settles. Every card sends a
 * key-down Up press to onMoveUp and opens its own item through onItemClick.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import okhttp3.HttpUrl

/**
 * Item ids are used as lazy keys, so they must be unique within items. An empty list emits no
 * cards, and the focusRequester is then never attached.
 */
internal fun RecommendationRailItems(
    items: List<BaseItemDto>,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    preset: DetailsDemoPreset,
    focusRequester: FocusRequester,
    onMoveUp: () -> Boolean,
    onPrimaryItemFocusSettled: (top: Float, heightPx: Int) -> Unit,
    onItemClick: (BaseItemDto) -> Unit,
): LazyListScope.() -> Unit = {
    items(
        count = items.size,
        key = { index -> items[index].id },
        contentType = { null },
    ) { index ->
        val item = items[index]
        // Pressing Up on any card hands focus back via onMoveUp.
        val onUpKey = remember(onMoveUp) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                    // The Boolean from onMoveUp becomes the consumed flag, so Up falls through to
                    // default focus search when it returns false.
                    onMoveUp()
                } else {
                    // Key-up events and all other keys return false, so the card still receives
                    // them.
                    false
                }
            }
        }
        RecommendationCard(
            item = item,
            baseUrl = baseUrl,
            imageLoader = imageLoader,
            preset = preset,
            modifier = Modifier
                .then(
                    if (index == 0) {
                        // Only index 0 binds focusRequester; with three items, cards 1 and 2 get
                        // the plain Modifier instead.
                        Modifier.focusRequester(focusRequester)
                    } else {
                        Modifier
                    },
                )
                .onPreviewKeyEvent(onUpKey),
            onFocusSettled = if (index == 0) {
                onPrimaryItemFocusSettled
            } else {
                // Non-first cards report no settle position.
                null
            },
            onClick = { onItemClick(item) },
        )
    }
}
