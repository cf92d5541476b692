/*
 * Wraps the username state as a (String) -> Unit that overwrites the value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入用户名。
 */
internal class AddServerLanDraftApplyUsername(
    private val usernameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        usernameState.value = it
    }
}
