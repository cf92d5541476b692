/*
 * Maps a placeholder index to a string, so index 2 becomes loading_2.
 */
package com.dorrilin.emby.ui.screens

internal object RowLoadingItemKey : (Int) -> String {
    override fun invoke(idx: Int): String = "loading_$idx"
}
