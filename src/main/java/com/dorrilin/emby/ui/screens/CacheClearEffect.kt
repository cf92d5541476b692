/*
 * When its Compose effect is disposed, empties the Emby image memory cache and then clears the
 * remote-control hub's playback state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.dorrilin.emby.AppContainer

internal class CacheClearEffect(
    private val container: AppContainer,
) : DisposableEffectResult {
    override fun dispose() {
        container.clearEmbyImageMemoryCache()
        container.remoteControlHub.clearPlaybackState()
    }
}
