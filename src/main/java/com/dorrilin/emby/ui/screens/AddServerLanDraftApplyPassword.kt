/*
 * Wraps the password state as a (String) -> Unit that overwrites the value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入密码。
 */
internal class AddServerLanDraftApplyPassword(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        passwordState.value = it
    }
}
