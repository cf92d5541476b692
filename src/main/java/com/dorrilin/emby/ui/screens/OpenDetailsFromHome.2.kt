package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private fun openDetailsFromHome(
    onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    itemId: String,
) {
    // The restore target is read when the details open, not captured earlier.
    onOpenDetails(itemId, lastFocusedHomeTarget.value)
}
