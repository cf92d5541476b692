/*
 * Puts the danmaku source settings dialog body inside a rounded, nearly opaque surface sized
 * against the dialog's constraints. The caller creates every state holder and callback and hands
 * them in, and the class passes them on unchanged to
 * SettingsScreenSectionsDanmakuSourceDialogContent. invoke must be called with a
 * BoxWithConstraintsScope, because the surface takes its height cap from that scope's maxHeight.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.data.DanmakuSourceSettings

/**
 * The class keeps no state of its own, so any write the dialog body makes to these MutableStates
 * goes into the caller's holders.
 */
internal class DanmakuSourceDialogContent(
    private val interfaceUrlState: MutableState<String>,
    private val enabledState: MutableState<Boolean>,
    private val autoLoadState: MutableState<Boolean>,
    private val withRelatedState: MutableState<Boolean>,
    private val chConvertState: MutableState<Int>,
    private val errorState: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onSave: (DanmakuSourceSettings) -> Unit,
    private val onDisableAndClear: () -> Unit
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The scroll state is remembered here and passed down, so it outlives recompositions of
        // this surface.
        val scrollState = rememberScrollState()
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .widthIn(max = 920.dp)
                .heightIn(max = scope.maxHeight),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f)
        ) {
            // The arguments are positional, so their order must match the callee's parameter
            // order. Swapping two Boolean states would still compile.
            SettingsScreenSectionsDanmakuSourceDialogContent(
                scrollState,
                interfaceUrlState,
                enabledState,
                autoLoadState,
                withRelatedState,
                chConvertState,
                errorState,
                onDismiss,
                onSave,
                onDisableAndClear
            )
        }
    }
}
