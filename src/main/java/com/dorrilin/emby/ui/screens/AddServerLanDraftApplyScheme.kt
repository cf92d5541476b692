/*
 * Wraps the scheme state as a (String) -> Unit that overwrites the value on each call.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 局域网草稿回填：写入协议。
 */
internal class AddServerLanDraftApplyScheme(
    private val schemeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        schemeState.value = it
    }
}
