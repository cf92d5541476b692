/*
 * When the enclosing Compose effect is disposed, this passes null to the current player-changed
 * callback to report that no player is present.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class NotifyPlayerChangedOnDispose(
    private val onPlayerChangedLatest: State<(VlcPlayerController?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reading value at this point runs whichever callback the State holds at disposal.
        onPlayerChangedLatest.value(null)
    }
}
