/*
 * Downloads a subtitle track for the player into the app cache, parses a cached subtitle file into
 * cues sorted by start time, and picks the cue text to show at a playback position.
 * downloadSubtitleToCache tries the ASS, SUP, SRT and VTT URLs in that order and keeps the first
 * download that produces a non-empty file. A VTT download is turned into SRT when the conversion
 * yields at least one cue. parseSubtitleFile later reads that path back, decodes byte-order-marked
 * or UTF-16-looking bytes, and hands the text to the ASS, VTT or SRT parser. Each parser sorts its
 * cues, which the binary search in activeSubtitleTextAt depends on.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context
import com.dorrilin.emby.diag.AppLog
import java.io.File
import java.nio.charset.Charset
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs on the IO dispatcher because the OkHttp calls inside block. It returns null when the key is
 * blank, when no URL is given, or when every given URL fails. A failed format is logged and the
 * next format is tried.
 */
internal suspend fun downloadSubtitleToCache(
    context: Context,
    okHttp: OkHttpClient,
    cacheKey: String,
    srtUrl: String?,
    vttUrl: String?,
    assUrl: String? = null,
    supUrl: String? = null
): LoadedSubtitle? = withContext(Dispatchers.IO) {
    // Returns before any network work, so a blank key never produces a cache file.
    if (cacheKey.isBlank()) return@withContext null

    // A mkdirs failure is swallowed here. It shows up later as an exception inside
    // fetchSubtitleToFile, which turns it into a failed probe.
    val cacheDir = File(context.cacheDir, "").apply {
        runCatching { mkdirs() }
    }

    if (!assUrl.isNullOrBlank()) {
        val out = File(cacheDir, cacheKey + "")
        // The download is written straight to the cache file. A non-OK probe falls through to the
        // log line and then to the next format.
        val probe = fetchSubtitleToFile(okHttp, assUrl, out)
        if (probe.ok) return@withContext LoadedSubtitle(out.absolutePath, mimeType = "")
        // Code -1 in this line means the request threw. The snippet is at most 4096 bytes of the
        // error body, flattened to one line.
        AppLog.w(
            "Player",
            "ASS subtitle download failed: url=${assUrl} HTTP ${probe.code} ${probe.message} ${probe.bodySnippet.orEmpty()}"
        )
    }

    if (!supUrl.isNullOrBlank()) {
        val out = File(cacheDir, cacheKey + "")
        val probe = fetchSubtitleToFile(okHttp, supUrl, out)
        if (probe.ok) return@withContext LoadedSubtitle(out.absolutePath, mimeType = "application/pgs")
        AppLog.w(
            "Player",
            "SUP subtitle download failed: url=${supUrl} HTTP ${probe.code} ${probe.message} ${probe.bodySnippet.orEmpty()}"
        )
    }

    if (!srtUrl.isNullOrBlank()) {
        val out = File(cacheDir, cacheKey + "")
        val probe = fetchSubtitleToFile(okHttp, srtUrl, out)
        if (probe.ok) return@withContext LoadedSubtitle(out.absolutePath, mimeType = "application/x-subrip")
        AppLog.w(
            "Player",
            "SRT subtitle download failed: url=${srtUrl} HTTP ${probe.code} ${probe.message} ${probe.bodySnippet.orEmpty()}"
        )
    }

    if (!vttUrl.isNullOrBlank()) {
        val vttOut = File(cacheDir, cacheKey + "")
        val probe = fetchSubtitleToFile(okHttp, vttUrl, vttOut)
        // VTT is the last format, so a failure here ends the search with null.
        if (!probe.ok) {
            AppLog.w(
                "Player",
                "VTT subtitle download failed: url=${vttUrl} HTTP ${probe.code} ${probe.message} ${probe.bodySnippet.orEmpty()}"
            )
            return@withContext null
        }
        // Decoded the same way parseSubtitleFile decodes. A read failure gives empty text,
        // webVttToSrt returns null, and the raw VTT path is returned below.
        val vttText = runCatching { readSubtitleTextFile(vttOut) }.getOrNull().orEmpty()
        val converted = webVttToSrt(vttText)
        if (!converted.isNullOrBlank()) {
            val srtOut = File(cacheDir, cacheKey + "")
            runCatching { srtOut.writeText(converted, Charsets.UTF_8) }
            // The converted file is used only if it exists and is non-empty. A swallowed write
            // failure falls back to the VTT file.
            if (srtOut.exists() && (runCatching { srtOut.length() }.getOrNull() ?: 0L) > 0L) {
                return@withContext LoadedSubtitle(srtOut.absolutePath, mimeType = "application/x-subrip")
            }
        }
        return@withContext LoadedSubtitle(vttOut.absolutePath, mimeType = "")
    }

    return@withContext null
}

/**
 * Performs a blocking GET and streams the body into target. It never throws: every failure,
 * including I/O errors, becomes a result whose flag is false. The positional arguments are the
 * success flag, the HTTP code, a message and an optional body snippet.
 */
private fun fetchSubtitleToFile(okHttp: OkHttpClient, url: String, target: File): HttpProbeResult {
    return try {
        okHttp.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                // peekBody reads up to 4096 bytes without consuming the response. Newlines are
                // replaced so the log entry stays on one line.
                val body = runCatching { resp.peekBody(4096L).string() }.getOrNull()
                val compact = body?.replace('\n', ' ')?.replace('\r', ' ')
                return HttpProbeResult(false, resp.code, resp.message, compact)
            }

            val body = resp.body ?: return HttpProbeResult(false, resp.code, "empty body", null)
            // FileOutputStream truncates an existing file, so a stale cache file from an earlier
            // download is overwritten.
            target.outputStream().use { out ->
                body.byteStream().use { ins ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = ins.read(buf)
                        if (read <= 0) break
                        out.write(buf, 0, read)
                    }
                }
            }
            val len = runCatching { target.length() }.getOrNull() ?: 0L
            // A zero-byte file is deleted and reported as a failure, so the caller moves on to the
            // next format.
            if (len <= 0L) {
                runCatching { target.delete() }
                return HttpProbeResult(false, resp.code, "empty file", null)
            }
            HttpProbeResult(true, resp.code, "", null)
        }
    } catch (t: Throwable) {
        // Some throwables carry no message, so the class name is used instead.
        val msg = t.message ?: t.javaClass.simpleName
        HttpProbeResult(false, -1, msg, null)
    }
}

/**
 * A blank path, a missing file, an unreadable file or blank content all give an empty list.
 */
internal fun parseSubtitleFile(filePath: String, mimeType: String): List<SubtitleCue> {
    if (filePath.isBlank()) return emptyList()
    val f = File(filePath)
    if (!f.exists()) return emptyList()
    val raw = runCatching { readSubtitleTextFile(f) }.getOrNull().orEmpty()
    if (raw.isBlank()) return emptyList()
    val mt = mimeType.trim()
    // Content sniffing: text that has both an [Events] header and a Dialogue: line goes to the ASS
    // parser whatever the mime type says.
    val parsedAss = raw.contains("[Events]", ignoreCase = true) &&
        raw.contains("Dialogue:", ignoreCase = true)
    // The mime checks come first. Anything not routed to the ASS or VTT parser is parsed as SRT.
    return when {
        mt.contains("", ignoreCase = true) ||
            mt.contains("", ignoreCase = true) ||
            parsedAss -> parseAssCues(raw)
        mt == "" -> parseVttCues(raw)
        else -> parseSrtCues(raw)
    }
}

/**
 * Requires cues sorted by startMs, as every parser here returns them. The binary search finds the
 * last cue whose start is at or before posMs. For starts 0, 1000 and 5000 at posMs 3000, it ends
 * with idx = 1.
 */
internal fun activeSubtitleTextAt(cues: List<SubtitleCue>, posMs: Long): String? {
    if (cues.isEmpty()) return null
    var lo = 0
    var hi = cues.lastIndex
    var idx = -1
    while (lo <= hi) {
        // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
        val mid = (lo + hi) ushr 1
        if (cues[mid].startMs <= posMs) {
            idx = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    // No cue has started yet.
    if (idx < 0) return null

    // The set drops duplicate texts and keeps the order of insertion. The backward scan adds
    // later-starting cues first. With A 0–10000 and B 2000–4000 at 3000, the result is "B\nA".
    val active = LinkedHashSet<String>(4)

    var i = idx
    while (i >= 0) {
        val cue = cues[i]
        // An expired cue does not end the scan: an earlier, longer cue can still be showing.
        if (posMs < cue.endMs && cue.startMs <= posMs && cue.text.isNotBlank()) {
            active.add(cue.text)
        }
        i--
    }
    i = idx + 1
    while (i < cues.size) {
        val cue = cues[i]
        if (cue.startMs > posMs) break
        if (posMs < cue.endMs && cue.startMs <= posMs && cue.text.isNotBlank()) {
            active.add(cue.text)
        }
        i++
    }
    if (active.isEmpty()) return null
    return active.joinToString("\n").trim().takeIf { it.isNotBlank() }
}

/**
 * Trims the value, lowercases it with Locale.US, and turns underscores into hyphens. A few listed
 * codes map to fixed values. Any other code keeps only the part before the first hyphen, so
 * "pt_BR" becomes "pt-br" and then "pt". Null or blank input gives null.
 */
internal fun normalizeSubtitleLanguageCode(value: String?): String? {
    if (value == null) return null
    val code = value.trim().lowercase(Locale.US).replace('_', '-')
    if (code.isBlank()) return null
    return when (code) {
        "zh-hans" -> ""
        "chi" -> ""
        "eng" -> ""
        "jpn" -> ""
        "zho" -> ""
        "zh-cn" -> ""
        else -> code.substringBefore('-')
    }
}

/**
 * Only the stream language is normalized. preferredLanguage is compared exactly as passed, and a
 * null or blank stream language never matches.
 */
internal fun subtitleLanguageMatches(streamLanguage: String?, preferredLanguage: String): Boolean {
    val normalized = normalizeSubtitleLanguageCode(streamLanguage) ?: return false
    return normalized == preferredLanguage
}

/**
 * Splits the text into blocks at blank lines and skips NOTE blocks. Each cue is rewritten as a
 * numbered SRT block, starting at 1. Returns null when no block yields a cue, so the caller keeps
 * the VTT file.
 */
private fun webVttToSrt(vtt: String): String? {
    val normalized = vtt.replace("\r\n", "\n").replace('\r', '\n')
    val blocks = normalized.split("\n\n+".toRegex())
    val sb = StringBuilder()
    var cueIndex = 0
    for (block in blocks) {
        val b = block.trim()
        if (b.isEmpty()) continue
        if (b.startsWith("")) continue
        if (b.startsWith("NOTE")) continue

        val lines = b.split(*charArrayOf())
        if (lines.isEmpty()) continue

        var i = 0
        val first = lines[0].trim()
        // A first line without "-->" is treated as a cue identifier, and the timing must then be
        // on the second line.
        if (!first.contains("-->")) {
            if (lines.size < 2) continue
            i = 1
        }
        val timeLine = lines[i].trim()
        if (!timeLine.contains("-->")) continue

        val parts = timeLine.split("-->").map { it.trim() }
        if (parts.size < 2) continue
        val startRaw = parts[0].split(*charArrayOf())[0]
        val endRaw = parts[1].split(*charArrayOf())[0]
        // A timestamp that cannot be parsed skips the whole block, and the cue number is not
        // advanced.
        val startSrt = toSrtTime(startRaw) ?: continue
        val endSrt = toSrtTime(endRaw) ?: continue

        val text = lines.drop(i + 1).map { it.replace("".toRegex(), "") }.joinToString("\n").trim()
        if (text.isBlank()) continue

        cueIndex++
        sb.append(cueIndex).append('\n')
        sb.append(startSrt).append(" --> ").append(endSrt).append('\n')
        sb.append(text).append("\n\n")
    }
    // trimEnd removes the blank line left after the last cue.
    return if (cueIndex > 0) sb.toString().trimEnd() else null
}

/**
 * Accepts two or three colon-separated fields, with a dot or a comma before the fraction. The
 * fraction is padded or cut to three digits, so "01:02.5" gives h 0, m 1, s 2, ms 500. Returns
 * null for any other field count or for non-numeric hours, minutes or seconds.
 */
private fun toSrtTime(raw: String): String? {
    val t = raw.trim().replace(',', '.')
    val parts = t.split(':')
    val h: String
    val m: String
    val s: String
    when (parts.size) {
        2 -> {
            h = "0"
            m = parts[0]
            s = parts[1]
        }
        3 -> {
            h = parts[0]
            m = parts[1]
            s = parts[2]
        }
        else -> return null
    }

    val secWhole = s.substringBefore('.')
    val secFrac = s.substringAfter('.', "000").padEnd(3, '0').take(3)
    val hh = h.toIntOrNull() ?: return null
    val mm = m.toIntOrNull() ?: return null
    val ss = secWhole.toIntOrNull() ?: return null
    val ms = secFrac.toIntOrNull() ?: 0
    return String.format(Locale.US, "", hh, mm, ss, ms)
}

/**
 * An unreadable or empty file gives an empty string instead of throwing.
 */
private fun readSubtitleTextFile(file: File): String {
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return ""
    if (bytes.isEmpty()) return ""
    val decoded = decodeSubtitleText(bytes)
    return decoded.replace("", "")
}

/**
 * Bytes are signed in Kotlin, so each one is masked with 0xFF before comparing. Otherwise 0xEF
 * would read as -17 and never match.
 */
private fun startsWithBytes(bytes: ByteArray, vararg prefix: Int): Boolean {
    if (bytes.size < prefix.size) return false
    for (i in prefix.indices) {
        if ((bytes[i].toInt() and 0xFF) != prefix[i]) return false
    }
    return true
}

/**
 * A UTF-8, UTF-16LE or UTF-16BE byte order mark picks the charset and is cut off. Without one, a
 * UTF-16 guess is tried, and then UTF-8. The String constructor replaces malformed bytes instead
 * of failing.
 */
private fun decodeSubtitleText(bytes: ByteArray): String {
    if (startsWithBytes(bytes, 0xEF, 0xBB, 0xBF)) {
        return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
    }
    if (startsWithBytes(bytes, 0xFF, 0xFE)) {
        return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
    }
    if (startsWithBytes(bytes, 0xFE, 0xFF)) {
        return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
    }

    val guessed = guessUtf16Charset(bytes)
    if (guessed != null) return String(bytes, guessed)
    return String(bytes, Charsets.UTF_8)
}

/**
 * Looks at up to the first 4096 bytes as two-byte pairs and counts zero bytes at even and odd
 * offsets. Mostly ASCII text in UTF-16LE has zeros at odd offsets: "Hi" is 48 00 69 00, so the odd
 * ratio is 1.0 and the even ratio is 0, which gives UTF-16LE. Mixed or low ratios give null.
 */
private fun guessUtf16Charset(bytes: ByteArray): Charset? {
    val n = minOf(bytes.size, 4096)
    if (n < 4) return null
    var zerosEven = 0
    var zerosOdd = 0
    var pairs = 0
    var i = 0
    // A trailing odd byte is not counted.
    while (i + 1 < n) {
        if (bytes[i].toInt() == 0) zerosEven++
        if (bytes[i + 1].toInt() == 0) zerosOdd++
        pairs++
        i += 2
    }
    if (pairs <= 0) return null
    val evenRatio = zerosEven.toDouble() / pairs.toDouble()
    val oddRatio = zerosOdd.toDouble() / pairs.toDouble()
    return when {
        oddRatio > 0.40 && evenRatio < 0.10 -> Charsets.UTF_16LE
        evenRatio > 0.40 && oddRatio < 0.10 -> Charsets.UTF_16BE
        else -> null
    }
}

/**
 * The timing line may be anywhere in a block, so index lines before it are ignored. Text lines
 * after it are stripped of markup and blank lines are dropped. Cues with end <= start are
 * discarded.
 */
private fun parseSrtCues(srt: String): List<SubtitleCue> {
    val normalized = srt.replace("\r\n", "\n").replace('\r', '\n').trimStart(*charArrayOf())
    if (normalized.isBlank()) return emptyList()
    val blocks = normalized.split("\n\n+".toRegex())
    // 1024 only caps the starting capacity; the list still grows past it.
    val out = ArrayList<SubtitleCue>(blocks.size.coerceAtMost(1024))
    for (block in blocks) {
        val b = block.trim()
        if (b.isEmpty()) continue
        val lines = b.split(*charArrayOf())
        if (lines.isEmpty()) continue
        val timeLineIndex = lines.indexOfFirst { it.contains("-->") }
        if (timeLineIndex < 0) continue
        val timeLine = lines[timeLineIndex].trim()
        val parts = timeLine.split("-->").map { it.trim() }
        if (parts.size < 2) continue
        val startRaw = parts[0].split(*charArrayOf())[0]
        val endRaw = parts[1].split(*charArrayOf())[0]
        val start = parseSubTimeMs(startRaw) ?: continue
        val end = parseSubTimeMs(endRaw) ?: continue
        if (end <= start) continue
        val text = lines.drop(timeLineIndex + 1)
            .map(::stripSubtitleMarkup)
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .trim()
        if (text.isEmpty()) continue
        out.add(SubtitleCue(startMs = start, endMs = end, text = text))
    }
    // sortBy is stable, so cues with equal start times keep their order in the file.
    if (out.size > 1) out.sortBy { it.startMs }
    return out
}

/**
 * Only lines inside the [Events] section are read. A Format: line maps the start, end and text
 * columns, and each Dialogue: line is split into at most text-column + 1 parts. Commas inside the
 * text column therefore stay in the text.
 */
private fun parseAssCues(ass: String): List<SubtitleCue> {
    val normalized = ass.replace("\r\n", "\n").replace('\r', '\n').trimStart(*charArrayOf())
    if (normalized.isBlank()) return emptyList()

    val lines = normalized.split(*charArrayOf())
    var inEvents = false
    var formatStart = -1
    var formatEnd = -1
    var formatText = -1

    fun applyDefaultFormat() {
        // The defaults replace all three indexes together, and only when at least one of them is
        // missing.
        if (formatStart >= 0 && formatEnd >= 0 && formatText >= 0) return
        // Common ASS Events layout fallback:
        // Layer,Start,End,Style,Name,MarginL,MarginR,MarginV,Effect,Text
        formatStart = 1
        formatEnd = 2
        formatText = 9
    }

    val out = ArrayList<SubtitleCue>(512)
    for (rawLine in lines) {
        val line = rawLine.trim()
        if (line.isEmpty()) continue

        if (line.startsWith("[") && line.endsWith("]")) {
            // Any other section header ends the Events section.
            inEvents = line.equals("[Events]", ignoreCase = true)
            continue
        }
        if (!inEvents) continue

        if (line.startsWith("Format:", ignoreCase = true)) {
            val fields = line.substringAfter(":", "")
                .trim()
                .split(',')
                .mapNotNull { it.trim().lowercase(Locale.US).ifBlank { null } }
            formatStart = fields.indexOf("start")
            formatEnd = fields.indexOf("end")
            formatText = fields.indexOf("text")
            applyDefaultFormat()
            continue
        }

        if (!line.startsWith("Dialogue:", ignoreCase = true)) continue
        applyDefaultFormat()

        val payload = line.substringAfter(":", "").trimStart()
        // Example: "0,0:00:01.00,0:00:03.50,Default,,0,0,0,,Hello, world" with text column 9
        // splits into 10 parts, and the last part is "Hello, world".
        val parts = splitCsvLimited(payload, maxParts = formatText + 1)
        // A line with fewer columns than the text index is skipped.
        if (parts.size <= formatText) continue

        val start = parseAssTimeMs(parts[formatStart]) ?: continue
        val end = parseAssTimeMs(parts[formatEnd]) ?: continue
        if (end <= start) continue

        val text = stripSubtitleMarkup(parts[formatText]).trim()
        if (text.isBlank()) continue
        out += SubtitleCue(startMs = start, endMs = end, text = text)
    }

    if (out.size > 1) out.sortBy { it.startMs }
    return out
}

/**
 * The fraction is scaled by its digit count: one digit means tenths, two mean hundredths, and
 * three or more are read as milliseconds, cut to three digits. "0:00:03.50" gives 3 × 1000 + 50 ×
 * 10 = 3500. A value without colons leaves the hours empty and gives null.
 */
private fun parseAssTimeMs(raw: String): Long? {
    val t = raw.trim()
    // H:MM:SS.cc
    val hh = t.substringBefore(':', "")
    val rest1 = t.substringAfter(':', "")
    val mm = rest1.substringBefore(':', "")
    val rest2 = rest1.substringAfter(':', "")
    val ssPart = rest2.substringBefore('.', rest2)
    val fracRaw = rest2.substringAfter('.', "")

    val h = hh.toLongOrNull() ?: return null
    val m = mm.toLongOrNull() ?: return null
    val s = ssPart.toLongOrNull() ?: return null

    val fracDigits = fracRaw.takeWhile { it.isDigit() }
    val ms = when {
        fracDigits.isEmpty() -> 0L
        fracDigits.length == 1 -> (fracDigits.toLongOrNull() ?: 0L) * 100L
        fracDigits.length == 2 -> (fracDigits.toLongOrNull() ?: 0L) * 10L
        else -> (fracDigits.take(3).toLongOrNull() ?: 0L)
    }
    return (h * 3600L + m * 60L + s) * 1000L + ms
}

/**
 * Cuts at commas until maxParts - 1 pieces are taken. The remainder, commas included, becomes the
 * last piece, so "a,b,c" with maxParts 2 gives ["a", "b,c"]. Quotes are not treated specially.
 */
private fun splitCsvLimited(input: String, maxParts: Int): List<String> {
    if (maxParts <= 1) return listOf(input)
    val out = ArrayList<String>(maxParts)
    var start = 0
    var i = 0
    while (i < input.length && out.size < maxParts - 1) {
        if (input[i] == ',') {
            out += input.substring(start, i)
            start = i + 1
        }
        i++
    }
    out += input.substring(start)
    return out
}

/**
 * Same block handling as the SRT parser, except that NOTE blocks are skipped. Any cue identifier
 * before the timing line is ignored.
 */
private fun parseVttCues(vtt: String): List<SubtitleCue> {
    val normalized = vtt.replace("\r\n", "\n").replace('\r', '\n').trimStart(*charArrayOf())
    if (normalized.isBlank()) return emptyList()
    val blocks = normalized.split("\n\n+".toRegex())
    val out = ArrayList<SubtitleCue>(blocks.size.coerceAtMost(1024))
    for (block in blocks) {
        val b = block.trim()
        if (b.isEmpty()) continue
        if (b.startsWith("")) continue
        if (b.startsWith("NOTE")) continue

        val lines = b.split(*charArrayOf())
        if (lines.isEmpty()) continue
        val timeLineIndex = lines.indexOfFirst { it.contains("-->") }
        if (timeLineIndex < 0) continue
        val timeLine = lines[timeLineIndex].trim()
        val parts = timeLine.split("-->").map { it.trim() }
        if (parts.size < 2) continue
        val startRaw = parts[0].split(*charArrayOf())[0]
        val endRaw = parts[1].split(*charArrayOf())[0]
        val start = parseSubTimeMs(startRaw) ?: continue
        val end = parseSubTimeMs(endRaw) ?: continue
        if (end <= start) continue
        val text = lines.drop(timeLineIndex + 1)
            .map(::stripSubtitleMarkup)
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .trim()
        if (text.isEmpty()) continue
        out.add(SubtitleCue(startMs = start, endMs = end, text = text))
    }
    if (out.size > 1) out.sortBy { it.startMs }
    return out
}

/**
 * Used on each SRT and VTT text line and on the ASS text column. The result is trimmed, so lines
 * holding only markup or spaces come out blank, and callers drop them.
 */
private fun stripSubtitleMarkup(line: String): String {
    return line
        .replace("".toRegex(), "")
        .replace("".toRegex(), "")
        .replace("", "\n")
        .replace("", "\n")
        .trim()
}

/**
 * Two fields are read as minutes and seconds, three as hours, minutes and seconds. A comma before
 * the fraction counts as a dot. Hours 0, minutes 1 and seconds part "02.5" give 60000 + 2000 + 500
 * = 62500.
 */
private fun parseSubTimeMs(raw: String): Long? {
    val t = raw.trim().replace(',', '.')
    val parts = t.split(*charArrayOf())
    val totalSeconds = when (parts.size) {
        2 -> {
            // mm:ss(.mmm)
            val mm = parts[0].toLongOrNull() ?: return null
            val secPart = parts[1]
            val sec = secPart.substringBefore('.').toLongOrNull() ?: return null
            // ".5" becomes 500 and ".1234" becomes 123. With no fraction the default "0" pads to
            // "000".
            val frac = secPart.substringAfter('.', "0").padEnd(3, '0').take(3)
            val ms = frac.toLongOrNull() ?: 0L
            return mm * 60_000L + sec * 1_000L + ms
        }
        3 -> {
            // hh:mm:ss(.mmm)
            val hh = parts[0].toLongOrNull() ?: return null
            val mm = parts[1].toLongOrNull() ?: return null
            val secPart = parts[2]
            val sec = secPart.substringBefore('.').toLongOrNull() ?: return null
            val frac = secPart.substringAfter('.', "0").padEnd(3, '0').take(3)
            val ms = frac.toLongOrNull() ?: 0L
            return hh * 3_600_000L + mm * 60_000L + sec * 1_000L + ms
        }
        else -> null
    }
    return totalSeconds
}
