/*
 * A callback that takes a player controller and does nothing when invoked.
 */
package com.dorrilin.emby.player

internal object ControllerReadyHandler : (VlcPlayerController) -> Unit {
    override fun invoke(controller: VlcPlayerController) {
    }
}
