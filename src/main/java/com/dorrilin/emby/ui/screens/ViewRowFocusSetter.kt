/*
 * Records whether one view row holds focus in the shared viewRowHasFocusById map, keyed by
 * view.id, and logs each change through focusLog.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto

internal class ViewRowFocusSetter(
    private val viewRowHasFocusById: SnapshotStateMap<String, Boolean>,
    private val view: BaseItemDto,
    private val server: StoredServer,
    private val session: StoredSession,
) : (Boolean) -> Unit {
    override fun invoke(focus: Boolean) {
        // The write and the log happen only on a real change. A missing key reads as null, so the
        // first call always writes, while repeating the same value does nothing.
        if (viewRowHasFocusById[view.id] != focus) {
            viewRowHasFocusById[view.id] = focus
            focusLog(server, session, "viewRowFocus viewId=${view.id} focus=$focus")
        }
    }
}
