/*
 * Wraps the path state as a (String) -> Unit that overwrites the value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入路径。
 */
internal class AddServerLanDraftApplyPath(
    private val pathState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        pathState.value = it
    }
}
