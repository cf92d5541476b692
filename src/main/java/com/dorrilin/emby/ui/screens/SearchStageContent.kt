/*
 * Lays out the search screen as a header above two side-by-side panes: a query input pane on the
 * left and a results pane on the right. The caller owns the query text and the result state as
 * MutableState values. This composable reads both, so it recomposes when either changes, and it
 * writes the query only through the input pane's change callback. Focus crosses between the panes
 * through the shared FocusManager, moving right from the input pane and left from the results
 * pane.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.dorrilin.emby.R
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxPageHeader
import com.dorrilin.emby.ui.tv.TvMetrics

import okhttp3.HttpUrl

@Composable
internal fun ColumnScope.SearchStageContent(
    tv: TvMetrics,
    firstInputFocus: FocusRequester,
    canMoveRight: Boolean,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    lowEndUiDevice: Boolean,
    onOpenDetails: (String) -> Unit,
    query: MutableState<String>,
    focusManager: FocusManager,
    state: MutableState<UiState<List<BaseItemDto>>>
) {
    // The header comes first in the column, so the panes are placed below it.
    TvxPageHeader(stringResource(R.string.search_title), stringResource(R.string.search_subtitle), "Media Library")
    // The constraints supply maxWidth for the pane width rule. For example, 1280dp gives 409.6dp,
    // while 900dp gives 288dp, which is raised to 320dp.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Input pane takes about a third of the width, kept between 320dp and 440dp.
        val inputPaneWidth = (this.maxWidth * 0.32f).coerceIn(320.dp, 440.dp)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(tv.rowGap),
            verticalAlignment = Alignment.Top
        ) {
            // The change lambda is remembered, so the same callback instance is passed on every
            // recomposition.
            SearchInputPane(
                modifier = Modifier.width(inputPaneWidth).fillMaxHeight(),
                query = query.value,
                onQueryChange = remember { { newQuery: String -> query.value = newQuery } },
                firstInputFocus = firstInputFocus,
                canMoveRight = canMoveRight,
                onMoveRight = { focusManager.moveFocus(FocusDirection.Right) }
            )
            // weight(1f) gives this pane whatever width is left after the input pane and the row
            // gap.
            SearchResultPane(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                state = state.value,
                baseUrl = baseUrl,
                imageLoader = imageLoader,
                lowEndUiDevice = lowEndUiDevice,
                onMoveLeft = { focusManager.moveFocus(FocusDirection.Left) },
                onOpenDetails = onOpenDetails
            )
        }
    }
}
