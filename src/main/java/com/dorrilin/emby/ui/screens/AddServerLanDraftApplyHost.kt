/*
 * Wraps the host state as a (String) -> Unit that overwrites the value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入主机。
 */
internal class AddServerLanDraftApplyHost(
    private val hostState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        hostState.value = it
    }
}
