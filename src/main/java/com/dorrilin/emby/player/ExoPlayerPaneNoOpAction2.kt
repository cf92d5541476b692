package com.dorrilin.emby.player

/**
 * Stateless no-op action; one shared instance serves every caller.
 */
private object ExoPlayerPaneNoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
