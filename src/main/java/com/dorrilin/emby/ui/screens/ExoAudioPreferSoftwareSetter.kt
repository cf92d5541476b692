/*
 * Adapts a boolean MutableState into a one-argument function. Each call forwards its value and
 * that state to setExoAudioPreferSoftware.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class ExoAudioPreferSoftwareSetter(
    private val state: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        setExoAudioPreferSoftware(state, value)
    }
}
