package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.ui.components.FocusCard

/**
 * Renders the custom danmaku source form. All field state is owned by the caller through the
 * MutableState parameters. This function only reads and writes them, and nothing is persisted
 * until Save passes validation.
 */
@Composable
internal fun SettingsScreenSectionsDanmakuSourceDialogContent(
    scrollState: androidx.compose.foundation.ScrollState,
    interfaceUrl: MutableState<String>,
    enabled: MutableState<Boolean>,
    autoLoad: MutableState<Boolean>,
    withRelated: MutableState<Boolean>,
    chConvert: MutableState<Int>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    onSave: (DanmakuSourceSettings) -> Unit,
    onDisableAndClear: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("自定义弹幕源", style = MaterialTheme.typography.headlineSmall)
        Text(
            text = "兼容 dandanplay 协议，推荐填写 misaka 风格接口地址",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f)
        )

        // Any edit clears the previous validation error, so a stale message never sits under
        // corrected input.
        OutlinedTextField(
            value = interfaceUrl.value,
            onValueChange = { value ->
                interfaceUrl.value = value
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("接口根地址") }
        )

        SettingActionRow(
            title = "启用弹幕源",
            value = if (enabled.value) "已开启" else "已关闭",
            summary = "关闭后播放器不会自动加载弹幕",
            onClick = { enabled.value = !enabled.value },
            highlighted = enabled.value
        )

        SettingActionRow(
            title = "自动加载",
            value = if (autoLoad.value) "自动匹配" else "手动搜索",
            summary = "播放开始时自动尝试匹配",
            onClick = { autoLoad.value = !autoLoad.value },
            highlighted = autoLoad.value
        )

        SettingActionRow(
            title = "聚合关联弹幕",
            value = if (withRelated.value) "已开启" else "已关闭",
            summary = "等价于 withRelated=true",
            onClick = { withRelated.value = !withRelated.value },
            highlighted = withRelated.value
        )

        // Cycles 0 → 1 → 2 → 0, so after one press the value is always in 0..2. For example, (2 +
        // 1) % 3 = 0, and an out-of-range 5 becomes 6 % 3 = 0. Only 0 is shown unhighlighted.
        SettingActionRow(
            title = "中文转换",
            value = danmakuChineseConvertLabel(chConvert.value),
            summary = "循环切换 原文 / 转简 / 转繁",
            onClick = { chConvert.value = (chConvert.value + 1) % 3 },
            highlighted = chConvert.value != 0
        )

        // The error row appears only while an error is set. Save sets it and typing clears it.
        error.value?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            FocusCard(
                onClick = onDismiss,
                shape = RoundedCornerShape(999.dp),
                modifier = Modifier.weight(1f),
                horizontalPadding = 12.dp,
                borderWidth = 0.dp,
                focusedBorderWidth = 0.dp,
                compact = true
            ) {
                FocusChipLabel("取消")
            }
            // The blank check runs on the normalized URL, not the raw text, so input that
            // normalizes to empty is rejected. On failure only the error is set, and no callback
            // fires.
            FocusCard(
                onClick = {
                    val normalizedUrl = normalizeDanmakuInterfaceBaseUrl(interfaceUrl.value)
                    if (normalizedUrl.isBlank()) {
                        error.value = "请输入接口根地址"
                    } else {
                        // The saved URL is the normalized form. A URL is required even when the
                        // source is toggled off, and the source is always CUSTOM. The dialog stays
                        // open unless onSave closes it.
                        onSave(
                            DanmakuSourceSettings(
                                source = DanmakuSource.CUSTOM,
                                enabled = enabled.value,
                                interfaceBaseUrl = normalizedUrl,
                                withRelatedDefault = withRelated.value,
                                chConvert = chConvert.value,
                                autoLoadOnStart = autoLoad.value
                            )
                        )
                    }
                },
                shape = RoundedCornerShape(999.dp),
                modifier = Modifier.weight(1f),
                horizontalPadding = 12.dp,
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f),
                focusedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.36f),
                borderWidth = 0.dp,
                focusedBorderWidth = 0.dp,
                compact = true
            ) {
                FocusChipLabel("保存", selected = true)
            }
            // This ignores every field and skips URL validation. The caller decides what gets
            // cleared.
            FocusCard(
                onClick = onDisableAndClear,
                shape = RoundedCornerShape(999.dp),
                modifier = Modifier.weight(1f),
                horizontalPadding = 12.dp,
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.38f),
                focusedContainerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.56f),
                borderWidth = 0.dp,
                focusedBorderWidth = 0.dp,
                compact = true
            ) {
                FocusChipLabel("清空播放器弹幕")
            }
        }
    }
}
