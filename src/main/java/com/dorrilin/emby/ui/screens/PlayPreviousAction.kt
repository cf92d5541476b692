/*
 * A no-argument action that passes prevId to onPlayOther.
 */
package com.dorrilin.emby.ui.screens

class PlayPreviousAction(
    private val onPlayOther: (String) -> Unit,
    private val prevId: String
) : () -> Unit {
    override fun invoke() { onPlayOther(prevId) }
}
