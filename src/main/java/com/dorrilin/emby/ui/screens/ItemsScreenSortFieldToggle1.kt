/*
 * Exposes toggleSortField as a no-argument callback that is bound to a sort-field state and a
 * nullable pending sort-focus-target state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class ItemsScreenSortFieldToggle1(
	private val pendingSortFocusTargetHolder: MutableState<SortFocusTarget?>,
	private val sortFieldHolder: MutableState<LibrarySortField>
): () -> Unit {
	override fun invoke() {
		toggleSortField(pendingSortFocusTargetHolder, sortFieldHolder)
	}
}
