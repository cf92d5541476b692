package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import coil.ImageLoader

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.PosterCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Grid content for the library views: one poster card per view. */
private class ViewsGridContent(
    private val state: UiState<ItemsResult>,
    private val baseUrl: okhttp3.HttpUrl,
    private val imageMaxWidth: Int,
    private val focusRequesters: List<FocusRequester>,
    private val imageLoader: ImageLoader,
    private val columns: Int,
    private val itemCount: Int,
    private val logoutFocus: FocusRequester,
    private val lowEndUiDevice: Boolean,
    private val gridScope: CoroutineScope,
    private val pendingGridMove: androidx.compose.runtime.MutableState<PendingViewsGridMove?>,
    private val gridMoveJob: androidx.compose.runtime.MutableState<Job?>,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val gridState: LazyGridState,
    private val onOpenView: (String, String?) -> Unit,
) : (LazyGridScope) -> Unit {
    /**
     * focusRequesters must hold at least one entry per item, because index i is used directly and
     * a shorter list throws during composition.
     */
    @Composable
    private fun itemContent(i: Int, item: BaseItemDto) {
        // The placeholder is only for display; onOpenView still receives item.name, which may be
        // null.
        val title = item.name ?: "(unnamed)"
        // The dedicated primary tag wins, and the "Primary" entry of imageTags is used only when
        // it is null. Both may be null.
        val tag = item.primaryImageTag ?: item.imageTags?.get("Primary")
        val url = EmbyImages.itemPrimary(baseUrl, item.id, tag, imageMaxWidth)
        val meta = buildLibraryViewMeta(item)
        PosterCard(
            title = title,
            imageUrl = url,
            imageLoader = imageLoader,
            onClick = { onOpenView(item.id, item.name) },
            aspectRatio = 16f / 9f,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesters[i])
                .onPreviewKeyEvent(
                    gridKeyHandler(
                        index = i,
                        columns = columns,
                        itemCount = itemCount,
                        logoutFocus = logoutFocus,
                        uiState = state,
                        lowEndUiDevice = lowEndUiDevice,
                        coroutineScope = gridScope,
                        pendingGridMove = pendingGridMove,
                        gridMoveJob = gridMoveJob,
                        boxWithConstraints = boxWithConstraints,
                        gridState = gridState,
                        focusRequesters = focusRequesters,
                    ),
                ),
            subtitle = meta,
            titleMaxLines = 1,
        )
    }

    override fun invoke(p1: LazyGridScope) {
        // The cast throws unless state is UiState.Success, so this content must only be installed
        // once loading has succeeded. Keying by item.id keeps each card's composition tied to its
        // view when the list changes.
        p1.itemsIndexed(
            items = (state as UiState.Success<ItemsResult>).value.items,
            key = { _, item -> item.id },
        ) { i, item -> itemContent(i, item) }
    }
}
