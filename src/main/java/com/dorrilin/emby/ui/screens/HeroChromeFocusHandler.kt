/*
 * Mirrors a focus-change flag into the shared MutableState that it was constructed with.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class HeroChromeFocusHandler(
    private val heroChromeHasFocusState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) {
        heroChromeHasFocusState.value = hasFocus
    }
}
