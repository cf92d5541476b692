/*
 * A callback that accepts a nullable Player and ignores it.
 */
package com.dorrilin.emby.player

import androidx.media3.common.Player

internal object ExoPlayerPaneNoOpPlayer : (Player?) -> Unit {
    override fun invoke(player: Player?) = Unit
}
