/*
 * Draws the related-recommendations rail as one lazy list item by handing the similar result's
 * items to DetailsShowcaseRailSection. The count chip is built from the same list's size. Card
 * width comes from tv.posterW, and horizontal padding comes from outerPadH. The LazyItemScope
 * argument is accepted but not used.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import coil.ImageLoader

import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.ui.tv.TvMetrics

import okhttp3.HttpUrl

/**
 * rowEndPad, baseUrl and imageLoader are passed through unchanged, and the only padding this class
 * adds itself is outerPadH on both sides.
 */
internal class SeasonDetailsSimilarRail(
    private val similar: ItemsResult,
    private val baseUrl: HttpUrl,
    private val imageLoader: ImageLoader,
    private val rowEndPad: Dp,
    private val tv: TvMetrics,
    private val outerPadH: Dp,
    private val onOpenDetails: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // The chip count and the cards both come from similar.items, so they always agree. Opening
        // a card passes only its Id.
        DetailsShowcaseRailSection(
            title = "相关推荐",
            subtitle = null,
            countChip = buildDetailsCountChipText(similar.items.size, "条"),
            items = similar.items,
            baseUrl = baseUrl,
            imageLoader = imageLoader,
            rowEndPad = rowEndPad,
            railContentWidth = tv.posterW,
            modifier = Modifier.padding(horizontal = outerPadH),
            onOpenDetails = { related -> onOpenDetails(related.id) }
        )
    }
}
