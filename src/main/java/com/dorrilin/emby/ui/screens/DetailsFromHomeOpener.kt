/*
 * Adapts opening an item's details to a plain (String) -> Unit callback, passing the item id and
 * the shared last-focused home target to HomeScreenActions.openDetailsFromHome.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class DetailsFromHomeOpener(
    private val onOpenDetails: (String, HomeFocusRestoreTarget) -> Unit,
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>
) : (String) -> Unit {
    override fun invoke(itemId: String) =
        HomeScreenActions.openDetailsFromHome(
            onOpenDetails = onOpenDetails,
            lastFocusedHomeTarget = lastFocusedHomeTarget,
            itemId = itemId
        )
}
