/*
 * Turns settings and remote-console state into short display strings, and steps choices through
 * fixed option lists. Each cycle function finds the current value's position, moves to the next
 * entry and wraps to the start at the end. Each danmaku label function clamps or buckets its raw
 * number before formatting it. The summary functions combine several of these labels into one
 * line.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.DanmakuDisplaySettings
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.data.RemoteConsoleState

/**
 * If no player is active, this returns only the route. Otherwise it joins route, play state and
 * title with " · ", and a blank route or title gets a placeholder.
 */
internal fun remoteSummary(state: RemoteConsoleState): String {
    val route = state.routeLabel.ifBlank { "未知页面" }
    if (!state.playerActive) {
        return route
    }
    val playState = if (state.isPlaying) "播放中" else "已暂停"
    val title = state.mediaTitle?.takeIf { it.isNotBlank() } ?: "未知标题"
    return "$route · $playState · $title"
}

internal fun maskRemoteToken(token: String): String {
    val value = token.trim()
    if (value.isBlank()) return "未生成"
    // Tokens of ten characters or fewer are returned unmasked. A 20-character token shows its
    // first 6 and last 4 characters around an ellipsis.
    if (value.length <= 10) return value
    return "${value.take(6)}…${value.takeLast(4)}"
}

internal fun formatMb(mb: Int): String {
    // Any value of 1024 or more reads "1GB", so 2048 also shows as "1GB".
    return if (mb >= 1024) "1GB" else "${mb}MB"
}

internal fun cycleLanguageOption(current: String?, options: List<String?>): String? {
    if (options.isEmpty()) return current
    // An unlisted current value counts as index 0, so it advances to the second option. For
    // example, "fr" with options [null, "en", "ja"] returns "en".
    val index = options.indexOf(current).takeIf { it >= 0 } ?: 0
    return options[(index + 1) % options.size]
}

internal fun subtitleLanguageLabel(value: String?): String {
    // Trimming and lowercasing let " ZH-CN " match. An unmatched value is returned as originally
    // given, untrimmed.
    return when (value?.trim()?.lowercase()) {
        null, "" -> "关闭"
        "zh-hans", "zh-cn", "zh_cn" -> "简体中文"
        "zh", "zho", "chi" -> "中文"
        "en", "eng" -> "英文"
        "ja", "jpn" -> "日文"
        else -> value.orEmpty()
    }
}

internal fun audioLanguageLabel(value: String?): String {
    return when (value?.trim()?.lowercase()) {
        null, "" -> "自动"
        "zh", "chi", "zho" -> "中文"
        "en", "eng" -> "英文"
        "ja", "jpn" -> "日文"
        else -> value.orEmpty()
    }
}

/**
 * The cycle functions below use these lists and match by exact equality. A stored value missing
 * from its list restarts at the second entry.
 */
internal val danmakuDisplayAreaOptions = listOf(25, 50, 75, 100)
internal val danmakuOpacityOptions = listOf(0.55f, 0.72f, 0.88f, 1.0f)
internal val danmakuFontScaleOptions = listOf(0.85f, 1.0f, 1.15f, 1.30f)
internal val danmakuDensityOptions = listOf(0.70f, 1.0f, 1.25f, 1.5f)
internal val danmakuRowCountOptions = listOf(1, 2, 3, 4, 5, 6, 8, 10)
internal val danmakuOffsetOptions = listOf(-1500L, -1000L, -500L, 0L, 500L, 1000L, 1500L)

internal fun danmakuSourceStatusLabel(settings: DanmakuSourceSettings): String {
    // A blank interface URL reports unconfigured even when enabled is true.
    return if (settings.interfaceUrl.trim().isBlank()) "未配置"
    else if (settings.enabled) "已开启" else "已配置"
}

internal fun danmakuDisplayAreaLabel(value: Int): String = "${value.coerceIn(25, 100)}%"

/**
 * The percentage is cut to an Int by toInt, which drops the fraction.
 */
internal fun danmakuOpacityLabel(value: Float): String = "${(value.coerceIn(0.1f, 1.0f) * 100).toInt()}%"

internal fun danmakuFontScaleLabel(value: Float): String = "${(value.coerceAtLeast(0.1f) * 100).toInt()}%"

/**
 * With the density options, 0.70 is sparse, 1.0 is standard, and 1.25 and 1.5 are dense.
 */
internal fun danmakuDensityLabel(value: Float): String {
    return when {
        value < 0.85f -> "稀疏"
        value > 1.20f -> "密集"
        else -> "标准"
    }
}

internal fun danmakuRowCountLabel(value: Int): String = "${value.coerceAtLeast(0)} 行"

internal fun danmakuOffsetLabel(value: Long): String {
    if (value == 0L) return "0ms"
    // Negative values already print their own minus sign, so only positives need "+". For example,
    // 500 gives "+500ms".
    val prefix = if (value > 0L) "+" else ""
    return "$prefix${value}ms"
}

internal fun danmakuChineseConvertLabel(value: Int): String {
    // Any code other than 1 or 2 shows the keep-original label.
    return when (value) {
        1 -> "转简体"
        2 -> "转繁体"
        else -> "保持原文"
    }
}

internal fun cycleDanmakuDisplayArea(current: Int): Int = cycleOption(current, danmakuDisplayAreaOptions)

internal fun cycleDanmakuOpacity(current: Float): Float = cycleOption(current, danmakuOpacityOptions)

internal fun cycleDanmakuFontScale(current: Float): Float = cycleOption(current, danmakuFontScaleOptions)

internal fun cycleDanmakuDensity(current: Float): Float = cycleOption(current, danmakuDensityOptions)

internal fun cycleDanmakuRowCount(current: Int): Int = cycleOption(current, danmakuRowCountOptions)

internal fun cycleDanmakuOffset(current: Long): Long = cycleOption(current, danmakuOffsetOptions)

/**
 * Cycling from 2 wraps back to 0.
 */
internal fun cycleDanmakuChineseConvert(current: Int): Int = cycleOption(current, listOf(0, 1, 2))

// Steps to the option after the current one, wrapping around; an unlisted value counts as the first option.
private fun <T> cycleOption(current: T, options: List<T>): T {
    if (options.isEmpty()) return current
    val index = options.indexOf(current).takeIf { it >= 0 } ?: 0
    return options[(index + 1) % options.size]
}

internal fun danmakuDisplaySummary(settings: DanmakuDisplaySettings): String {
    // When hidden, the summary omits the area and row labels.
    return if (settings.visible) {
        "${danmakuDisplayAreaLabel(settings.displayAreaPercent)} · ${danmakuRowCountLabel(settings.scrollMaxRows)}"
    } else {
        "隐藏"
    }
}
