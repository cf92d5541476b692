/*
 * Passes the chosen episode id unchanged to the onPlayOther callback.
 */
package com.dorrilin.emby.ui.screens

internal class SelectEpisodeAction(
    private val onPlayOther: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(targetId: String) {
        onPlayOther(targetId)
    }
}
