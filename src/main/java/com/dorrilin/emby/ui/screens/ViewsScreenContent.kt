/*
 * Renders the library screen inside a column: a page header whose actions hold the logout control,
 * then a body picked from the current UiState. Loading shows a centered stage that fills the
 * height left below the header. Error and an empty Success each show a full-width panel, and a
 * non-empty Success shows the grid. The grid shares logoutFocus and didRequestFocus with the
 * header so that focus can move between them.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import coil.ImageLoader

import com.dorrilin.emby.R
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxLoadingStage
import com.dorrilin.emby.ui.components.TvxPageHeader
import com.dorrilin.emby.ui.components.TvxPanel
import com.dorrilin.emby.ui.tv.TvMetrics

import okhttp3.HttpUrl

// Content of the library stage surface: header, then loading, error, empty or grid state.
@Composable
internal fun ColumnScope.ViewsScreenContent(
    onLogout: () -> Unit,
    logoutFocus: FocusRequester,
    tv: TvMetrics,
    stateDelegate: MutableState<UiState<ItemsResult>>,
    lowEndUiDevice: Boolean,
    didRequestFocus: MutableState<Boolean>,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    onOpenView: (itemId: String, title: String) -> Unit,
) {
    TvxPageHeader(
        title = stringResource(R.string.library_title),
        subtitle = stringResource(R.string.library_subtitle),
        eyebrow = "Media Library",
        actions = { ViewsScreenHeaderActions(onLogout, logoutFocus, tv) },
    )
    // Reading the value here subscribes this composable to the state, so any new UiState
    // recomposes the body.
    val state = stateDelegate.value
    // Loading is matched by equality, while Error and Success use is-checks so their payload can
    // be read. Any other state leaves only the header.
    if (state == UiState.Loading) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            TvxLoadingStage(title = "\u52a0\u8f7d\u5a92\u4f53\u5e93", subtitle = "\u6b63\u5728\u83b7\u53d6\u5217\u8868", modifier = Modifier.fillMaxSize())
        }
    } else if (state is UiState.Error) {
        TvxPanel(
            modifier = Modifier.fillMaxWidth(),
            content = { ViewsScreenErrorContent(state) },
        )
    } else if (state is UiState.Success) {
        val count = state.value.items.size
        if (state.value.items.isEmpty()) {
            TvxPanel(
                modifier = Modifier.fillMaxWidth(),
                content = { ViewsScreenEmptyContent() },
            )
        } else {
            // Both remembers sit inside the non-empty branch, so the scroll position and the scope
            // are dropped once the state stops being a non-empty Success.
            val gridState = rememberLazyGridState()
            val gridScope = rememberCoroutineScope()
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                ViewsScreenGridContent(tv, lowEndUiDevice, state, count, gridState, didRequestFocus, logoutFocus, baseUrl, imageLoader, gridScope, onOpenView)
            }
        }
    }
}
