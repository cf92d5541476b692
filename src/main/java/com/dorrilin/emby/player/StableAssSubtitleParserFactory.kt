/*
 * Wraps another subtitle parser factory and changes how ASS-like formats are handled. Those
 * formats get replace-style cue behaviour and are parsed as SSA, and the parser that comes back is
 * wrapped in DeltaAssSubtitleParser. Every other format passes straight through to the delegate.
 * Whether a format is supported at all is decided only by the delegate.
 */
package com.dorrilin.emby.player

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.SubtitleParser
import com.dorrilin.emby.diag.AppLog

class StableAssSubtitleParserFactory(
    private val delegate: SubtitleParser.Factory,
) : SubtitleParser.Factory {

    /**
     * No extra formats are claimed here, so an ASS-like format that the delegate rejects stays
     * unsupported.
     */
    override fun supportsFormat(format: Format): Boolean = delegate.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int {
        // ASS-like subtitles replace earlier cues instead of merging with them.
        return if (format.isAssLikeSubtitle()) {
            Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE
        } else {
            delegate.getCueReplacementBehavior(format)
        }
    }

    override fun create(format: Format): SubtitleParser {
        if (!format.isAssLikeSubtitle()) {
            return delegate.create(format)
        }
        // Force ASS-like input through the SSA parser, keeping the format as is when it already is SSA.
        val requestViaLibass = if (format.sampleMimeType.equals(MimeTypes.TEXT_SSA, ignoreCase = true)) {
            format
        } else {
            format.buildUpon()
                .setSampleMimeType(MimeTypes.TEXT_SSA)
                .build()
        }
        // The delegate builds the parser from the rewritten format, but the log reports the
        // original format's fields, with orEmpty keeping nulls out of the text.
        val parser = delegate.create(requestViaLibass)
        AppLog.i(
            "EXO",
            "ASS parser: force-libass id=${format.id.orEmpty()} " +
                "mime=${format.sampleMimeType.orEmpty()} codecs=${format.codecs.orEmpty()}",
        )
        // Only ASS-like formats reach this wrapper, because other formats returned the delegate's
        // parser earlier.
        return DeltaAssSubtitleParser(parser)
    }
}
