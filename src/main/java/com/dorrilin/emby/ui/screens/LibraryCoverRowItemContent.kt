/*
 * Draws one library cover in a horizontal lazy row: for index i it reads the item, derives its
 * display name, an accent key and a cover image request, then lays out a focusable card above a
 * one-line title. Click, focus and D-pad handling go to small handler objects that receive the
 * callbacks shared by the whole row. The lists are matched by index, so focusRequesters[i] belongs
 * to items[i] and must have at least as many entries as items. The card content and the title
 * weight and colour change when i equals selectedViewIndex.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.rememberTvImageRequest
import com.dorrilin.emby.ui.tv.TvImageKind
import com.dorrilin.emby.ui.tv.TvMetrics
import okhttp3.HttpUrl

/**
 * Holds the row-wide data and callbacks once, so invoke needs only the index of the item to draw.
 */
class LibraryCoverRowItemContent(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val coverMaxWidth: Int,
    private val selectedViewIndex: Int,
    private val cardWidth: Dp,
    private val itemVPad: Dp,
    private val tv: TvMetrics,
    private val focusRequesters: List<FocusRequester>,
    private val cardShape: RoundedCornerShape,
    private val onOpenView: (String, String) -> Unit,
    private val onSelectView: (Int, Boolean) -> Unit,
    private val onItemFocused: ((String) -> Unit)?,
    private val onMoveUpFromRow: (() -> Boolean)?,
    private val onMoveDownFromRow: (() -> Boolean)?,
    private val moveRowFocus: (Int) -> Unit,
    private val views: List<BaseItemDto>,
    private val cardAspectRatio: Float,
    private val imageLoader: ImageLoader
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        val itemName = buildHomeLibraryName(item)
        // The accent key uses the id, or the name when the id is blank, so items with no id still
        // get a stable accent; it is recomputed only when the id or name changes.
        val itemKey = remember(item.id, itemName) { demoAccentForKey(item.id.ifBlank { itemName }) }
        // Keyed on every image tag field plus baseUrl and coverMaxWidth, so the cover URL is
        // rebuilt only when one of these inputs changes.
        val url = remember(
            item.id,
            item.primaryImageTag,
            item.imageTags,
            item.backdropImageTags,
            baseUrl,
            coverMaxWidth
        ) { viewCoverUrl(baseUrl, item, null, coverMaxWidth) }
        val imageRequest = rememberTvImageRequest(url, 200, kind = TvImageKind.CHROME)
        // Selection is decided by index alone, so it follows selectedViewIndex even when the row's
        // items change.
        val isSelected = i == selectedViewIndex

        Column(
            modifier = Modifier
                .width(cardWidth)
                .padding(vertical = itemVPad),
            verticalArrangement = Arrangement.spacedBy((10.dp * tv.scale).coerceIn(8.dp, 12.dp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With the focused border turned off, focus shows only as a 3% scale-up and a shadow
            // of 6dp times tv.scale, clamped to 4–8dp. The focus handler gets i so that focusing a
            // card can select it.
            FocusCard(
                onClick = LibraryCoverOpenAction(onOpenView, item),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequesters[i])
                    .onFocusChanged(LibraryCoverFocusHandler(onSelectView, i, onItemFocused, item))
                    .onPreviewKeyEvent(
                        LibraryCoverKeyHandler(
                            onMoveUpFromRow,
                            onMoveDownFromRow,
                            i,
                            moveRowFocus,
                            views
                        )
                    ),
                shape = cardShape,
                focusedScale = 1.03f,
                shadowElevationFocused = (6.dp * tv.scale).coerceIn(4.dp, 8.dp),
                shadowElevationUnfocused = 0.dp,
                focusedBorderColor = Color.Transparent,
                focusedBorderWidth = 0.dp,
                content = {
                    LibraryCoverRowCardContent(
                        cardAspectRatio,
                        cardShape,
                        isSelected,
                        itemKey,
                        imageRequest,
                        itemName,
                        imageLoader
                    )()
                }
            )
            // Selected titles use alpha 0.96 and SemiBold, others 0.74 and Medium. Sizes follow
            // tv.scale, so scale 1.2 gives 18sp text on a 21.6sp line. Long names are cut to one
            // line with an ellipsis.
            Text(
                text = itemName,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = if (isSelected) 0.96f else 0.74f),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontSize = (15f * tv.scale).sp,
                    lineHeight = (18f * tv.scale).sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    letterSpacing = (-0.2f * tv.scale).sp
                )
            )
        }
    }

}
