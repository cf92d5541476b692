/*
 * Clears the toggle-playback action when its DisposableEffect leaves composition, by calling the
 * setter with null.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class RootTogglePlaybackActionDispose(
    private val setTogglePlaybackAction: (() -> Unit)?.() -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        setTogglePlaybackAction(null)
    }
}
