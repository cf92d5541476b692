/*
 * Renders one poster card of a horizontal lazy row and is called once per index from a
 * LazyItemScope. It reads the item at idx, builds its image URL once per set of image keys, and
 * passes the title, metadata, rating badge and playback progress to LibraryGridCard. Focus, focus
 * changes and D-pad key events are wired through the FocusRequester for that index and small
 * action objects that forward to the row's callbacks.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvMetrics
import okhttp3.HttpUrl

internal class PosterRowItem(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val imageMaxWidth: Int,
    private val imageLoader: coil.ImageLoader,
    private val effectivePosterWidth: Dp,
    private val itemVPad: Dp,
    private val focusRequesters: List<FocusRequester>,
    private val defaultAspectRatio: Float,
    private val tv: TvMetrics,
    private val onOpenDetails: (String) -> Unit,
    private val onItemFocused: (String) -> Unit,
    private val onMoveUpFromRow: (() -> Boolean)?,
    private val onMoveDownFromRow: (() -> Boolean)?,
    private val moveRowFocus: (Int) -> Unit,
    private val itemsInlined: List<BaseItemDto>,
) {

    @Composable
    operator fun invoke(rowScope: LazyItemScope, idx: Int) {
        // idx must be in range for both items and focusRequesters, because both lists are indexed
        // with it; an index outside either list throws.
        val item = items[idx]
        // Items without a name still show a visible title.
        val oneLine = item.name ?: "(unnamed)"
        val itemId = item.id
        val itemTags = item.imageTags
        val primaryTag = item.primaryImageTag
        // The URL is recomputed only when the id, image tags, primary tag, base URL or width
        // change; recompositions with the same values reuse the cached string.
        val imageUrl =
            remember(itemId, itemTags, primaryTag, baseUrl, imageMaxWidth) {
                homePosterImageUrl(baseUrl, item, imageMaxWidth)
            }
        LibraryGridCard(
            title = oneLine,
            subtitle = buildMediaCardMeta(item),
            badgeText = formatRatingBadge(item.communityRating),
            progress = playbackProgress(item),
            imageUrl = imageUrl,
            imageLoader = imageLoader,
            onClick = PosterRowOpenAction(onOpenDetails, item),
            modifier =
                Modifier
                    .width(effectivePosterWidth)
                    .padding(vertical = itemVPad)
                    .focusRequester(focusRequesters[idx])
                    .onFocusChanged(PosterRowFocusAction(onItemFocused, item))
                    .onPreviewKeyEvent(
                        PosterRowKeyAction(
                            onMoveUpFromRow,
                            onMoveDownFromRow,
                            idx,
                            moveRowFocus,
                            itemsInlined,
                        ),
                    ),
            aspectRatio = defaultAspectRatio,
            // Scales with the TV metrics, clamped to 16..20 dp.
            radius = (18.dp * tv.scale).coerceIn(16.dp, 20.dp),
            titleMaxLines = 1,
        )
    }
}
