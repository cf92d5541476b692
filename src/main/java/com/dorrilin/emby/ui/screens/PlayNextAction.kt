/*
 * A no-argument action that passes nextId to onPlayOther.
 */
package com.dorrilin.emby.ui.screens

class PlayNextAction(
    private val onPlayOther: (String) -> Unit,
    private val nextId: String
) : () -> Unit {
    override fun invoke() { onPlayOther(nextId) }
}
