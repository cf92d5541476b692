package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Helper for [HomeScreen]'s `contentRowsHaveFocus` check. Returns true when any of the
 * view rows currently reports focus.
 */
internal class ContentRowsHaveFocus(
    private val viewRowHasFocusById: SnapshotStateMap<String, Boolean>
) : () -> Boolean {
    /**
     * An empty map gives false. Any single row reporting true is enough.
     */
    override fun invoke(): Boolean = viewRowHasFocusById.values.any { it }
}
