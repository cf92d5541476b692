/*
 * Records a library-row view id as the home screen's focus-restore target, replacing any earlier
 * target.
 */
package com.dorrilin.emby.ui.screens

internal class LibraryRowFocusRecorder(
    private val lastFocusedHomeTarget: androidx.compose.runtime.MutableState<HomeFocusRestoreTarget>
) : (String) -> Unit {
    override fun invoke(viewId: String) {
        lastFocusedHomeTarget.value = HomeFocusRestoreTarget.LibraryRow(viewId)
    }
}
