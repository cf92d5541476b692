package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import com.dorrilin.emby.ui.tv.focusSafeInset
import kotlinx.coroutines.Job
import okhttp3.HttpUrl

// Episode rail section: a titled, horizontally scrolling row of episode cards.
@Composable
private fun EpisodeRailSection(
    title: String,
    subtitle: String,
    badgeText: String,
    items: List<BaseItemDto>,
    currentItemId: String,
    baseUrl: HttpUrl,
    imageLoader: ImageLoader,
    rowState: LazyListState,
    rowEndPad: Dp,
    modifier: Modifier = Modifier,
    itemModifier: (item: BaseItemDto, index: Int) -> Modifier = { _, _ -> Modifier },
    onItemClick: (BaseItemDto) -> Unit
) {
    val metrics = LocalTvMetrics.current
    val profile = LocalTvUiProfile.current
    // The gap follows the TV scale but is clamped to 10–16dp. Scale 0.5 gives 7dp, raised to 10dp,
    // and scale 1.5 gives 21dp, capped at 16dp.
    val rowGap = (14 * metrics.scale).dp.coerceIn(10.dp, 16.dp)
    // Card width is a fixed 196dp and is not multiplied by the metrics scale.
    val cardSpacingWidth = 196.dp

    // Scrolls launched in this scope are cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    // Pending focus-alignment scroll; reset whenever the items or the row state change.
    var focusAlignScrollJob by remember(items, rowState) { mutableStateOf<Job?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
    ) {
        DetailsSectionHeader(
            title = title,
            subtitle = subtitle,
            badgeText = badgeText,
        )
        // The focus-safe inset pads all four sides, and the end also adds rowEndPad, so the last
        // card can scroll past the plain inset.
        LazyRow(
            state = rowState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                start = metrics.focusSafeInset,
                top = metrics.focusSafeInset,
                end = rowEndPad + metrics.focusSafeInset,
                bottom = metrics.focusSafeInset,
            ),
            horizontalArrangement = Arrangement.spacedBy(metrics.itemGap),
        ) {
            // Cards are keyed through itemKey, so a card's position and state follow its key when
            // the list changes.
            itemsIndexed(
                items = items,
                key = { index, entry -> itemKey(index, entry) },
            ) { index, item ->
                EpisodeRailCard(
                    item = item,
                    baseUrl = baseUrl,
                    imageLoader = imageLoader,
                    currentItemId = currentItemId,
                    modifier = itemModifier(item, index),
                    width = cardSpacingWidth,
                    uiProfile = profile,
                    onClick = onItemClick,
                    rowState = rowState,
                    scope = scope,
                    focusJob = focusAlignScrollJob
                )
            }
        }
    }
}
