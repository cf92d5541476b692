/*
 * Exposes toggleSortOrder as a no-argument callback that is bound to a sort-order state and a
 * nullable pending sort-focus-target state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class ItemsScreenSortOrderToggle2(
	private val pendingSortFocusTargetHolder: MutableState<SortFocusTarget?>,
	private val sortOrderHolder: MutableState<LibrarySortOrder>
): () -> Unit {
	override fun invoke() {
		toggleSortOrder(pendingSortFocusTargetHolder, sortOrderHolder)
	}
}
