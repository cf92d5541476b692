/*
 * Wraps another subtitle parser and passes on only the cues added since the delegate's previous
 * callback within the same parse call. A cue count local to each call records the last batch size.
 * An empty batch resets that count and forwards nothing. A batch no larger than the last one is
 * forwarded whole, keeping its timing.
 */
package com.dorrilin.emby.player

import androidx.media3.common.Format
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser

/**
 * ASS/SSA 专用解析器：包装原解析器，输出与历史 Cue 列表做差分，只传递新增的 Cue。
 */
@UnstableApi
internal class DeltaAssSubtitleParser(private val delegate: SubtitleParser) : SubtitleParser {

    override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: SubtitleParser.OutputOptions,
        output: Consumer<CuesWithTiming>,
    ) {
        // Local to each parse call, so the count starts from zero every time and never carries
        // over between calls or across reset.
        var previousCueCount = 0
        delegate.parse(data, offset, length, outputOptions) { cuesWithTiming ->
            val allCues = cuesWithTiming.cues
            if (allCues.isEmpty()) {
                previousCueCount = 0
                return@parse
            }
            val deltaCues = when {
                // For example, if the previous count is 3 and 5 cues arrive, indices 3 and 4 are
                // sent; if 2 cues then arrive after 5, all 2 are sent.
                allCues.size > previousCueCount -> allCues.subList(previousCueCount, allCues.size)
                else -> allCues
            }
            previousCueCount = allCues.size
            if (deltaCues.isNotEmpty()) {
                output.accept(
                    CuesWithTiming(
                        deltaCues,
                        cuesWithTiming.startTimeUs,
                        cuesWithTiming.durationUs,
                    ),
                )
            }
        }
    }

    override fun reset() {
        delegate.reset()
    }

    override fun getCueReplacementBehavior(): Int = Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE
}
