/*
 * Adapts onPlay to a no-argument action by always passing null.
 */
package com.dorrilin.emby.ui.screens

internal class PlayEpisodeAction(
    private val onPlay: (String?) -> Unit
) : () -> Unit {
    override fun invoke() = onPlay(null)
}
