/*
 * Renders the four danmaku source rows inside a column: interface address, auto-load, related
 * aggregation and Chinese conversion. Every row reads the shared danmakuSourceSettings state for
 * its label and highlight. The address row only sets showDanmakuDialog. The other three copy the
 * settings with one field changed and pass the copy, with scope and container, to
 * updateDanmakuSource.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.DanmakuSourceSettings

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.DanmakuSourceSectionContent(
    danmakuSourceSettings: MutableState<DanmakuSourceSettings>,
    showDanmakuDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // Opens the interface address dialog; remembered once so the callback stays stable.
    val openDanmakuDialog = remember<() -> Unit> { { showDanmakuDialog.value = true } }
    // The supporting text is the trimmed URL, or the hint when that is blank, so an address of
    // only spaces shows the hint. The row is highlighted while the source is enabled.
    SettingActionRow(
        title = "自定义接口地址",
        value = danmakuSourceStatusLabel(danmakuSourceSettings.value),
        supporting = danmakuSourceSettings.value.interfaceUrl.trim().ifBlank { "点击填写 misaka / 兼容接口地址" },
        onClick = openDanmakuDialog,
        updateAvailable = danmakuSourceSettings.value.enabled,
    )
    // Each toggle copies the value read at click time, so only that one flag differs from the
    // current settings.
    SettingActionRow(
        title = "自动加载",
        value = if (danmakuSourceSettings.value.autoLoadOnPlayback) "自动匹配" else "手动搜索",
        supporting = "播放开始时自动尝试匹配",
        onClick = {
            updateDanmakuSource(scope, danmakuSourceSettings, container, danmakuSourceSettings.value.copy(autoLoadOnPlayback = !danmakuSourceSettings.value.autoLoadOnPlayback))
        },
        updateAvailable = danmakuSourceSettings.value.autoLoadOnPlayback,
    )
    // Pressing this row turns withRelated from false to true or back, and the label follows the
    // new state.
    SettingActionRow(
        title = "聚合关联弹幕",
        value = if (danmakuSourceSettings.value.withRelated) "已开启" else "已关闭",
        supporting = "等价于 withRelated=true",
        onClick = {
            updateDanmakuSource(scope, danmakuSourceSettings, container, danmakuSourceSettings.value.copy(withRelated = !danmakuSourceSettings.value.withRelated))
        },
        updateAvailable = danmakuSourceSettings.value.withRelated,
    )
    // The next chConvert value comes from cycleDanmakuChineseConvert. The row is highlighted for
    // any value other than 0.
    SettingActionRow(
        title = "中文转换",
        value = danmakuChineseConvertLabel(danmakuSourceSettings.value.chConvert),
        supporting = "原文 / 转简 / 转繁",
        onClick = {
            updateDanmakuSource(
                scope,
                danmakuSourceSettings,
                container,
                danmakuSourceSettings.value.copy(chConvert = cycleDanmakuChineseConvert(danmakuSourceSettings.value.chConvert))
            )
        },
        updateAvailable = danmakuSourceSettings.value.chConvert != 0,
    )
}
