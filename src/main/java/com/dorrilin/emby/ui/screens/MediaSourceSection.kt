/*
 * Shows, as one lazy-list item, only the header of the media-version section, padded horizontally
 * by outerPadH. Its count chip reflects how many media sources there are.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dorrilin.emby.emby.MediaSourceInfo

internal class MediaSourceSection(
    private val mediaSources: List<MediaSourceInfo>,
    private val outerPadH: Dp,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // With 3 media sources, the chip is built from the count 3 and the given unit suffix.
        DetailsSectionHeader("媒体版本", "版本切换", buildDetailsCountChipText(mediaSources.size, "\u8def"), Modifier.padding(horizontal = outerPadH))
    }
}
