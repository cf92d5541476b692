/*
 * A one-argument callback that stores each item id it receives in the held String state, replacing
 * the previous value.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class LastNavigatedItemSetter(
	private val lastNavigatedItemIdHolder: MutableState<String>
): (String) -> Unit {
	override fun invoke(itemId: String) {
		lastNavigatedItemIdHolder.value = itemId
	}
}
