/*
 * Turns a one-argument item opener into a details call that also carries the home screen's last
 * focused target.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenDetailsFromHome(
    private val onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        openDetailsFromHome(
            onOpenDetails = onOpenDetails,
            lastFocusedHomeTarget = lastFocusedHomeTarget,
            itemId = itemId
        )
    }
}

private fun openDetailsFromHome(
    onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    itemId: String,
) {
    // The target is read at call time, so it reflects focus when details are opened.
    onOpenDetails(itemId, lastFocusedHomeTarget.value)
}
