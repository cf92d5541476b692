/*
 * Renders one card in a row of resume banners: the item at the given index becomes a focusable
 * card with a backdrop image, a progress bar and two one-line captions under it. The class acts as
 * a composable function of (LazyItemScope, index), and each value it derives from the item
 * (caption text, accent, image URL, progress) is held with remember, keyed on the fields it reads.
 * D-pad handling sits on the card: Up and Down go to the row's callbacks, while Left and Right
 * move focus inside the row through moveRowFocus and are swallowed at the ends. Focus changes go
 * back out through onItemFocused and, for the first card, onFirstItemFocusChanged. focusRequesters
 * must have an entry at every index that is rendered.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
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
 * Holds everything one banner needs, so the lazy row can pass one callable for each item; items
 * and focusRequesters are both indexed by the row position.
 */
internal class ResumeBannerRowItem(
    private val items: List<BaseItemDto>,
    private val baseUrl: HttpUrl,
    private val bannerImageMaxWidth: Int,
    private val bannerWidthDp: Float,
    private val itemVPad: Float,
    private val tv: TvMetrics,
    private val focusRequesters: List<FocusRequester>,
    private val cardShape: RoundedCornerShape,
    private val textPrimaryUnfocused: Color,
    private val textSecondaryUnfocused: Color,
    private val onOpenDetails: (BaseItemDto) -> Unit,
    private val onMoveUpFromRow: () -> Boolean,
    private val onMoveDownFromRow: () -> Boolean,
    private val moveRowFocus: (Int) -> Unit,
    private val rowItems: List<BaseItemDto>,
    private val onItemFocused: (BaseItemDto) -> Unit,
    private val onFirstItemFocusChanged: (Boolean) -> Unit,
    private val bannerAspectRatio: Float,
    private val imageLoader: ImageLoader,
    private val progressTrackColor: Color,
    private val trackShape: RoundedCornerShape,
    private val progressFillColor: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The same index also picks the focus requester and drives the Left/Right edge checks
        // against rowItems.
        val it = items[i]
        // Rebuilt only when one of the listed fields changes, so a recomposition caused by focus
        // alone keeps the same caption.
        val bannerText = remember(it.id, it.seriesName, it.name, it.parentIndexNumber, it.indexNumber, it.productionYear) {
            buildResumeBannerText(it)
        }
        // A blank id falls back to the title as the accent key, so an item without an id still
        // gets an accent that stays the same across recompositions.
        val accent = remember(it.id, bannerText.title) { demoAccentForKey(it.id.ifBlank { bannerText.title }) }
        // The URL is keyed on the image tags as well as the id, so a changed tag gives a new URL.
        val wideImageUrl = remember(
            it.id,
            it.primaryImageTag,
            it.imageTags,
            it.backdropImageTags,
            baseUrl,
            bannerImageMaxWidth
        ) {
            resumeBannerImageUrl(baseUrl, it, bannerImageMaxWidth)
        }
        // Turns the URL into an image request of kind CONTENT, which is handed to the backdrop
        // below.
        val wideImageRequest = rememberTvImageRequest(
            wideImageUrl,
            180,
            kind = TvImageKind.CONTENT,
        )
        // The fraction is clamped to 0..1 so bad data cannot overfill the bar; after the next step
        // 0 stays 0, 0.01 becomes 0.03 and 0.6 is unchanged.
        val rawProgress = remember(it.id, it.userData?.playedPercentage, it.userData?.playbackPositionTicks, it.runTimeTicks) {
            resumeProgressFraction(it)
        }.coerceIn(0f, 1f)
        // Keep a visible sliver of progress for items that have only just been started.
        val progress = if (rawProgress <= 0f) 0f else rawProgress.coerceAtLeast(0.03f)

        // The gap between card and captions scales with tv.scale but stays within 5..8 dp, e.g.
        // scale 1.5 gives 9 dp, clamped to 8 dp.
        Column(
            modifier = Modifier
                .width(bannerWidthDp.dp)
                .padding(vertical = itemVPad.dp),
            verticalArrangement = Arrangement.spacedBy((6f * tv.scale).dp.coerceIn(5.dp, 8.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            // A click opens the item's details. Lift and shadow scale like the spacing, e.g.
            // tv.scale 0.4 gives a 3.2 dp lift, raised to 4 dp. Gaining focus reports the item
            // through onItemFocused, and the first card also reports losing focus.
            FocusCard(
                onClick = { onOpenDetails(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequesters[i])
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only key-down is acted on; other event types return false and are
                            // left unconsumed.
                            false
                        } else {
                            when (event.key) {
                                // Up and Down return what the row callbacks return, so the
                                // callbacks decide whether the event is consumed here or default
                                // focus handling runs.
                                Key.DirectionUp -> onMoveUpFromRow()
                                Key.DirectionDown -> onMoveDownFromRow()
                                Key.DirectionLeft -> {
                                    // At the first card the event is still consumed, so Left
                                    // cannot move focus out of the row.
                                    if (i != 0) moveRowFocus(i - 1)
                                    true
                                }
                                Key.DirectionRight -> {
                                    // At rowItems.lastIndex Right is consumed without moving,
                                    // which keeps focus on the last card.
                                    if (i != rowItems.lastIndex) moveRowFocus(i + 1)
                                    true
                                }
                                else -> false
                            }
                        }
                    },
                shape = cardShape,
                focusedScale = 1.04f,
                shadowElevationFocused = (6f * tv.scale).dp.coerceIn(4.dp, 8.dp),
                focusedBorderColor = Color.Transparent,
                focusedBorderWidth = 0.dp,
                shadowElevationUnfocused = 0.dp,
                focusedLiftY = (8f * tv.scale).dp.coerceIn(4.dp, 10.dp),
                onFocusStateChanged = { focused ->
                    if (focused) onItemFocused(it)
                    if (i == 0) onFirstItemFocusChanged(focused)
                },
            ) {
                // Builds the backdrop content and invokes it at once inside the card, with the
                // clamped progress as renderedProgress.
                ResumeBannerBackdropContent(
                    bannerWidthDp = bannerWidthDp.dp,
                    bannerAspectRatio = bannerAspectRatio,
                    cardShape = cardShape,
                    accent = accent,
                    bannerRequest = wideImageRequest,
                    display = bannerText,
                    imageLoader = imageLoader,
                    tv = tv,
                    progressTrackColor = progressTrackColor,
                    trackShape = trackShape,
                    renderedProgress = progress,
                    progressFillColor = progressFillColor,
                )()
            }
            // One-line clamps only.
            Text(
                text = bannerText.title,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.3).sp,
                    lineHeight = 15.sp,
                ),
                color = textPrimaryUnfocused,
                maxLines = 1,
                minLines = 1,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            // The subtitle uses the same one-line clamp as the title, with smaller type and the
            // secondary colour.
            Text(
                text = bannerText.subtitle,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, lineHeight = 12.sp),
                color = textSecondaryUnfocused,
                maxLines = 1,
                minLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
