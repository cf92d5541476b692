/*
 * Emits an empty lazy list item that is tv.bottomListPad tall. The LazyItemScope argument is
 * accepted but unused.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dorrilin.emby.ui.tv.TvMetrics

internal class SeasonDetailsSpacer(
    private val tv: TvMetrics
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Spacer(Modifier.height(tv.bottomListPad))
    }
}
