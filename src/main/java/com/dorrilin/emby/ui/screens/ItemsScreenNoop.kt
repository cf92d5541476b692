/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.dorrilin.emby.ui.screens

internal object ItemsScreenNoop: () -> Unit {
	override fun invoke(): Unit {}
}
