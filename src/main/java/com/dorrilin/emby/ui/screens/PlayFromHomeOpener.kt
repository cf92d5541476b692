/*
 * Adapts home-screen playback to a (String, Long) -> Unit callback. The item id and start position
 * go, together with the shared last-focused target, to HomeScreenActions.playFromHome.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class PlayFromHomeOpener(
    private val onPlay: (String, Long, HomeFocusRestoreTarget) -> Unit,
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>
) : (String, Long) -> Unit {
    override fun invoke(itemId: String, startPosition: Long) =
        HomeScreenActions.playFromHome(
            onPlay = onPlay,
            lastFocusedHomeTarget = lastFocusedHomeTarget,
            itemId = itemId,
            startPosition = startPosition
        )
}
