// Stand-in for io.github.peerless2012:ass-media (see AssHandler.kt): Media3's own Matroska
// extractor, with ASS tracks parsed by the given subtitle parser factory.
package io.github.peerless2012.ass.media.extractor

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser
import io.github.peerless2012.ass.media.AssHandler

@OptIn(UnstableApi::class)
class AssMatroskaExtractor(
    subtitleParserFactory: SubtitleParser.Factory,
    @Suppress("UNUSED_PARAMETER") assHandler: AssHandler,
) : MatroskaExtractor(subtitleParserFactory)
