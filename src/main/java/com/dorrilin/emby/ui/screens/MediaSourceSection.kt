package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dorrilin.emby.emby.MediaSourceInfo

/**
 * Lazy-list item that draws only the media-source section header. For example, 3 sources give a
 * count chip built from 3.
 */
internal class MediaSourceSection(
    private val mediaSources: List<MediaSourceInfo>,
    private val outerPadH: Dp,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, flags: Int) {
        // The header is skipped only when the flags mark the inputs unchanged and the composer
        // allows skipping.
        if (flags and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(304045261, flags, -1, "com.dorrilin.emby.ui.screens.EpisodeDetailsContent.<anonymous>.<anonymous>.<anonymous> (EpisodeDetailsContent.kt:360)")
            }
            DetailsSectionHeader("媒体版本", "版本切换", buildDetailsCountChipText(mediaSources.size, "\u8def"), Modifier.padding(horizontal = outerPadH), composer, 54, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
