/*
 * A Compose disposable-effect result whose dispose step does nothing, so cleanup is a no-op.
 */
package com.dorrilin.emby.player

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposeEffect21 : DisposableEffectResult {
    override fun dispose() {
    }
}
