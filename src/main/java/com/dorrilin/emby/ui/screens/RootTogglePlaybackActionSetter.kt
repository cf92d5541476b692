/*
 * Wraps the state holding the root toggle-playback callback. Callers install a callback, or clear
 * it with null, through setRootTogglePlaybackAction.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class RootTogglePlaybackActionSetter(
    private val rootTogglePlaybackAction: MutableState<(() -> Unit)?>,
) : Function1<(() -> Unit)?, Unit> {
    override fun invoke(action: (() -> Unit)?) {
        setRootTogglePlaybackAction(rootTogglePlaybackAction, action)
    }
}
