/*
 * Builds the danmaku settings section as a column of SettingActionRow entries, one for each
 * display field of DanmakuDisplaySettings except the last two of its thirteen rows, which cover
 * the block flags. Each row reads the shared MutableState to build its value label and an
 * updateAvailable flag. Each click handler receives the same scope, state and container. Every
 * label is read from danmakuDisplaySettings.value during composition, so once a new settings
 * object is assigned to that state, Compose recomposes and all rows show the new values together.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuDisplaySettings

import kotlinx.coroutines.CoroutineScope

// Content of the danmaku display settings card; each row cycles or toggles one setting.
@Composable
internal fun ColumnScope.DanmakuSettingsSectionContent(
    danmakuDisplaySettings: MutableState<DanmakuDisplaySettings>,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // This is the only row whose handler is written inline. It passes updateDanmakuDisplay a
    // transform that copies the settings with visible flipped, so every other field keeps its
    // value. Its supporting text is danmakuDisplaySummary of the whole settings object rather than
    // a fixed string, and its flag simply mirrors visible.
    SettingActionRow(
        title = "显示开关",
        value = if (danmakuDisplaySettings.value.visible) "显示" else "隐藏",
        supporting = danmakuDisplaySummary(danmakuDisplaySettings.value),
        onClick = { updateDanmakuDisplay(scope, danmakuDisplaySettings, container) { it.copy(visible = !it.visible) } },
        updateAvailable = danmakuDisplaySettings.value.visible
    )
    // From here on, each row follows the same pattern: local title, value label from a label
    // helper, fixed supporting text, a flag computed from one field, then a handler object holding
    // the shared state.
    val displayAreaTitle: String = "显示范围"
    val displayAreaValue: String = danmakuDisplayAreaLabel(danmakuDisplaySettings.value.displayAreaPercent)
    val displayAreaSupporting: String = "循环切换 25 / 50 / 75 / 100"
    // The flag is true for any area below 100, e.g. 25, 50 or 75, and false at exactly 100.
    val displayAreaActive: Boolean = danmakuDisplaySettings.value.displayAreaPercent < 100
    SettingActionRow(
        title = displayAreaTitle,
        value = displayAreaValue,
        supporting = displayAreaSupporting,
        onClick = CycleDisplayAreaClick(scope, danmakuDisplaySettings, container),
        updateAvailable = displayAreaActive
    )
    val opacityTitle: String = "透明度"
    val opacityValue: String = danmakuOpacityLabel(danmakuDisplaySettings.value.opacity)
    val opacitySupporting: String = "常用透明度预设"
    // The flag is true only below full opacity, e.g. 0.5f gives true and 1f gives false.
    val opacityActive: Boolean = danmakuDisplaySettings.value.opacity < 1f
    SettingActionRow(
        title = opacityTitle,
        value = opacityValue,
        supporting = opacitySupporting,
        onClick = CycleOpacityClick(scope, danmakuDisplaySettings, container),
        updateAvailable = opacityActive
    )
    val fontScaleTitle: String = "字号"
    val fontScaleValue: String = danmakuFontScaleLabel(danmakuDisplaySettings.value.fontScale)
    val fontScaleSupporting: String = "常用字号预设"
    // The comparison is != rather than <, so scales on either side of 1f raise the flag, e.g. both
    // 0.8f and 1.2f give true.
    val fontScaleActive: Boolean = danmakuDisplaySettings.value.fontScale != 1f
    SettingActionRow(
        title = fontScaleTitle,
        value = fontScaleValue,
        supporting = fontScaleSupporting,
        onClick = CycleFontScaleClick(scope, danmakuDisplaySettings, container),
        updateAvailable = fontScaleActive
    )
    val densityTitle: String = "密度"
    val densityValue: String = danmakuDensityLabel(danmakuDisplaySettings.value.density)
    val densitySupporting: String = "减少或增加同屏数量"
    // As with font scale, density below or above 1f gives true, and only exactly 1f gives false.
    val densityActive: Boolean = danmakuDisplaySettings.value.density != 1f
    SettingActionRow(
        title = densityTitle,
        value = densityValue,
        supporting = densitySupporting,
        onClick = CycleDensityClick(scope, danmakuDisplaySettings, container),
        updateAvailable = densityActive
    )
    val scrollMaxRowsTitle: String = "滚动最大行数"
    val scrollMaxRowsValue: String = danmakuRowCountLabel(danmakuDisplaySettings.value.scrollMaxRows)
    val scrollMaxRowsSupporting: String = "滚动弹幕固定占用上方行数"
    // The flag compares against 6 here but against 2 for the top and bottom rows, e.g.
    // scrollMaxRows 6 gives false while topMaxRows 6 gives true.
    val scrollMaxRowsActive: Boolean = danmakuDisplaySettings.value.scrollMaxRows != 6
    SettingActionRow(
        title = scrollMaxRowsTitle,
        value = scrollMaxRowsValue,
        supporting = scrollMaxRowsSupporting,
        onClick = CycleScrollMaxRowsClick(scope, danmakuDisplaySettings, container),
        updateAvailable = scrollMaxRowsActive
    )
    val topMaxRowsTitle: String = "顶部最大行数"
    val topMaxRowsValue: String = danmakuRowCountLabel(danmakuDisplaySettings.value.topMaxRows)
    val topMaxRowsSupporting: String = "顶部固定弹幕最多占用行数"
    val topMaxRowsActive: Boolean = danmakuDisplaySettings.value.topMaxRows != 2
    SettingActionRow(
        title = topMaxRowsTitle,
        value = topMaxRowsValue,
        supporting = topMaxRowsSupporting,
        onClick = CycleTopMaxRowsClick(scope, danmakuDisplaySettings, container),
        updateAvailable = topMaxRowsActive
    )
    val bottomMaxRowsTitle: String = "底部最大行数"
    val bottomMaxRowsValue: String = danmakuRowCountLabel(danmakuDisplaySettings.value.bottomMaxRows)
    val bottomMaxRowsSupporting: String = "底部固定弹幕最多占用行数"
    val bottomMaxRowsActive: Boolean = danmakuDisplaySettings.value.bottomMaxRows != 2
    SettingActionRow(
        title = bottomMaxRowsTitle,
        value = bottomMaxRowsValue,
        supporting = bottomMaxRowsSupporting,
        onClick = CycleBottomMaxRowsClick(scope, danmakuDisplaySettings, container),
        updateAvailable = bottomMaxRowsActive
    )
    val offsetTitle: String = "时间偏移"
    val offsetValue: String = danmakuOffsetLabel(danmakuDisplaySettings.value.offsetMs)
    val offsetSupporting: String = "正数延后，负数提前"
    // Any non-zero offset raises the flag whatever its sign, e.g. -500L and 500L both give true
    // and only 0L gives false.
    val offsetActive: Boolean = danmakuDisplaySettings.value.offsetMs != 0L
    SettingActionRow(
        title = offsetTitle,
        value = offsetValue,
        supporting = offsetSupporting,
        onClick = CycleOffsetClick(scope, danmakuDisplaySettings, container),
        updateAvailable = offsetActive
    )
    val avoidSubtitleTitle: String = "避开字幕区域"
    // Both avoid-area rows show on/off text and pass the boolean field itself as the flag, so true
    // means the avoidance is on.
    val avoidSubtitleValue: String = if (danmakuDisplaySettings.value.avoidSubtitleArea) "已开启" else "已关闭"
    val avoidSubtitleSupporting: String = "底部字幕和 ASS 区域留白"
    val avoidSubtitleActive: Boolean = danmakuDisplaySettings.value.avoidSubtitleArea
    SettingActionRow(
        title = avoidSubtitleTitle,
        value = avoidSubtitleValue,
        supporting = avoidSubtitleSupporting,
        onClick = ToggleAvoidSubtitleArea(scope, danmakuDisplaySettings, container),
        updateAvailable = avoidSubtitleActive
    )
    val avoidControlsTitle: String = "避开控制栏"
    val avoidControlsValue: String = if (danmakuDisplaySettings.value.avoidControlsArea) "已开启" else "已关闭"
    val avoidControlsSupporting: String = "控制层出现时整体上移"
    val avoidControlsActive: Boolean = danmakuDisplaySettings.value.avoidControlsArea
    SettingActionRow(
        title = avoidControlsTitle,
        value = avoidControlsValue,
        supporting = avoidControlsSupporting,
        onClick = ToggleAvoidControlsArea(scope, danmakuDisplaySettings, container),
        updateAvailable = avoidControlsActive
    )
    val blockScrollTitle: String = "滚动弹幕"
    val blockScrollValue: String = if (danmakuDisplaySettings.value.blockScroll) "已屏蔽" else "显示"
    val blockScrollSupporting: String = "模式 1 / 2 / 3"
    // The three block rows invert their field: the flag is true while that danmaku type is shown,
    // e.g. blockScroll false gives true. This is the opposite of the avoid-area rows above.
    val blockScrollActive: Boolean = !danmakuDisplaySettings.value.blockScroll
    SettingActionRow(
        title = blockScrollTitle,
        value = blockScrollValue,
        supporting = blockScrollSupporting,
        onClick = ToggleBlockScroll(scope, danmakuDisplaySettings, container),
        updateAvailable = blockScrollActive
    )
    val blockTopTitle: String = "顶部弹幕"
    val blockTopValue: String = if (danmakuDisplaySettings.value.blockTop) "已屏蔽" else "显示"
    val blockTopSupporting: String = "模式 5"
    val blockTopActive: Boolean = !danmakuDisplaySettings.value.blockTop
    SettingActionRow(
        title = blockTopTitle,
        value = blockTopValue,
        supporting = blockTopSupporting,
        onClick = ToggleBlockTop(scope, danmakuDisplaySettings, container),
        updateAvailable = blockTopActive
    )
    val blockBottomTitle: String = "底部弹幕"
    val blockBottomValue: String = if (danmakuDisplaySettings.value.blockBottom) "已屏蔽" else "显示"
    val blockBottomSupporting: String = "模式 4"
    val blockBottomActive: Boolean = !danmakuDisplaySettings.value.blockBottom
    // This handler follows the same pattern as the scroll and top block rows, with the same three
    // arguments.
    SettingActionRow(
        title = blockBottomTitle,
        value = blockBottomValue,
        supporting = blockBottomSupporting,
        onClick = ToggleBlockBottomClick(scope, danmakuDisplaySettings, container),
        updateAvailable = blockBottomActive
    )
}
