/*
 * Wraps the port text state as a (String) -> Unit that overwrites the value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入端口。
 */
internal class AddServerLanDraftApplyPort(
    private val portState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        portState.value = it
    }
}
