/*
 * Wraps the display-name state as a (String) -> Unit that replaces the whole value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入显示名称。
 */
internal class AddServerLanDraftApplyDisplayName(
    private val displayNameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        displayNameState.value = it
    }
}
