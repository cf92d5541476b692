/*
 * Draws one blank Spacer as tall as tv.bottomListPad, for use as an item inside a lazy list, so
 * its height comes only from TvMetrics.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorrilin.emby.ui.tv.TvMetrics

private class BottomListSpacer(
    private val tv: TvMetrics,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(tv.bottomListPad))
    }
}
