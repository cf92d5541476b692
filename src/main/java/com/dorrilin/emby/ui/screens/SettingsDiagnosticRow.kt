/*
 * Shows one settings row that switches diagnostic logging between detailed logs and
 * warnings/errors only. Each click flips the caller's MutableState at once, then saves the new
 * value into container.prefs in a coroutine launched on the given scope.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Diagnostic logging toggle row.
 */
@Composable
internal fun ColumnScope.SettingsDiagnosticRow(
    diagnosticLoggingEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
) {
    // The highlight (updateAvailable) follows the flag, so it is lit only while detailed logging
    // is on. The value of next is fixed before the launch, so the saved value is the one the row
    // shows.
    SettingActionRow(
        title = "详细诊断日志",
        value = if (diagnosticLoggingEnabled.value) "已开启" else "仅警告/错误",
        supporting = if (diagnosticLoggingEnabled.value) "记录详细日志" else "默认关闭",
        onClick = {
            val next = !diagnosticLoggingEnabled.value
            diagnosticLoggingEnabled.value = next
            scope.launch { container.prefs.update { it.copy(diagnosticLoggingEnabled = next) } }
        },
        updateAvailable = diagnosticLoggingEnabled.value,
    )
}
