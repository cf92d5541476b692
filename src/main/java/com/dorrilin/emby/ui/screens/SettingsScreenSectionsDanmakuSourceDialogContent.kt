/*
 * Draws the body of the dialog that edits a dandanplay-compatible danmaku source: a URL field,
 * three on/off rows, a Chinese-conversion row, an optional error line and three pill buttons. The
 * caller owns all state, including the scroll state and every MutableState holder, so edits
 * survive recomposition and stay readable outside. Each control's handler comes from a
 * DanmakuSourceDialog…Lambda helper that writes into those holders. The save helper receives
 * onSave and all the holders, so Save acts on whatever the fields currently hold.
 */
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
 * A null error hides the error line. Cancel and the clear button call their callbacks directly.
 * onSave is reached only through the save helper.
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
    // verticalScroll comes before padding, so the 20dp inset sits inside the scrolled content and
    // scrolls with it. spacedBy puts 10dp between every child, including the error line when it is
    // present.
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

        // The field shows interfaceUrl.value. Edits go through a helper that is given both the URL
        // state and the error state.
        OutlinedTextField(
            value = interfaceUrl.value,
            onValueChange = DanmakuSourceDialogUrlChangeLambda(interfaceUrl, error),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("接口根地址") }
        )

        // The value label and updateAvailable both read enabled.value, so they change together
        // when the toggle flips the state.
        SettingActionRow(
            title = "启用弹幕源",
            value = if (enabled.value) "已开启" else "已关闭",
            supporting = "关闭后播放器不会自动加载弹幕",
            onClick = DanmakuSourceDialogEnabledToggleLambda(enabled),
            updateAvailable = enabled.value
        )

        // Same pattern as the row above. Only the label text differs, showing the matching mode
        // instead of on/off.
        SettingActionRow(
            title = "自动加载",
            value = if (autoLoad.value) "自动匹配" else "手动搜索",
            supporting = "播放开始时自动尝试匹配",
            onClick = DanmakuSourceDialogAutoLoadToggleLambda(autoLoad),
            updateAvailable = autoLoad.value
        )

        // The supporting text names the withRelated=true query flag this switch stands for.
        SettingActionRow(
            title = "聚合关联弹幕",
            value = if (withRelated.value) "已开启" else "已关闭",
            supporting = "等价于 withRelated=true",
            onClick = DanmakuSourceDialogWithRelatedToggleLambda(withRelated),
            updateAvailable = withRelated.value
        )

        // Cycles 0 → 1 → 2 → 0; an out-of-range value steps to 1. Only 0 is shown unhighlighted.
        SettingActionRow(
            title = "中文转换",
            value = danmakuChineseConvertLabel(chConvert.value),
            supporting = "循环切换 原文 / 转简 / 转繁",
            onClick = DanmakuSourceDialogChConvertCycleLambda(chConvert),
            updateAvailable = chConvert.value != 0
        )

        // The error text appears only while error.value is non-null. It sits between the option
        // rows and the buttons.
        error.value?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Each button has weight 1f, so the three split the row width equally whatever their label
        // lengths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A 999dp corner radius is clamped to half the button height, giving fully rounded
            // pill ends. Cancel only calls onDismiss and leaves the caller-owned states as they
            // are.
            FocusCard(
                onClick = onDismiss,
                shape = RoundedCornerShape(999.dp),
                modifier = Modifier.weight(1f),
                contentPadding = 12.dp,
                focusedBorderWidth = 0.dp,
            ) {
                FocusChipLabel("取消")
            }
            // The URL is checked by DanmakuSourceDialogSaveLambda. On failure only the error is
            // set, and no callback fires. The dialog stays open unless onSave closes it.
            FocusCard(
                onClick = DanmakuSourceDialogSaveLambda(onSave, interfaceUrl, enabled, error, withRelated, chConvert, autoLoad),
                shape = RoundedCornerShape(999.dp),
                modifier = Modifier.weight(1f),
                contentPadding = 12.dp,
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f),
                focusedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.36f),
                focusedBorderWidth = 0.dp,
            ) {
                // This is the only label drawn with selected = true, so Save is the only one in
                // the primary color.
                FocusChipLabel("保存", selected = true)
            }
            // Clearing does not depend on the field contents. It skips the save helper and calls
            // onDisableAndClear without checking the URL.
            FocusCard(
                onClick = onDisableAndClear,
                shape = RoundedCornerShape(999.dp),
                modifier = Modifier.weight(1f),
                contentPadding = 12.dp,
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.38f),
                focusedContainerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.56f),
                focusedBorderWidth = 0.dp,
            ) {
                FocusChipLabel("清空播放器弹幕")
            }
        }
    }
}

// Label of a pill button in the dialog; the selected one is drawn in the primary color.
@Composable
private fun FocusChipLabel(text: String, selected: Boolean = false) {
    // All three labels share labelLarge, so only the color tells the selected button apart.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
}
