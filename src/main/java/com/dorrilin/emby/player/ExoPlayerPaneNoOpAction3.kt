/*
 * A no-argument callback whose invoke does nothing and returns Unit.
 */
package com.dorrilin.emby.player

internal object ExoPlayerPaneNoOpAction3 : () -> Unit {
    override fun invoke() = Unit
}
