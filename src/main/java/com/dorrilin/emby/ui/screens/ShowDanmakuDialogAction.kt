/*
 * A callable handed to click handlers; calling it sets the shared flag that opens the danmaku
 * dialog.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Opens the danmaku settings dialog.
 */
internal class ShowDanmakuDialogAction(
    private val showDanmakuDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDanmakuDialog.value = true
    }
}
