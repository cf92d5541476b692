/*
 * A callback that accepts a String and discards it without effect.
 */
package com.dorrilin.emby.player

internal object ExoPlayerPaneNoOpString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
