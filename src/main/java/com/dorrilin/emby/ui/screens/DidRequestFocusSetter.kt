/*
 * Marks that focus was requested by setting the held Boolean state to true when invoked.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class DidRequestFocusSetter(
	private val didRequestFocusHolder: MutableState<Boolean>
): () -> Unit {
	override fun invoke() {
		didRequestFocusHolder.value = true
	}
}
