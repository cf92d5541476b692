/*
 * Supplies a lazy list item that draws only vertical blank space, as tall as the TV metrics'
 * bottom list padding, so the list ends with extra room.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorrilin.emby.ui.tv.TvMetrics

internal class BottomSpacerItem(
    private val tv: TvMetrics,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        Spacer(Modifier.height(tv.bottomListPad))
    }
}
