/*
 * Writes each new port text into its Compose state as a string, unparsed and unchecked.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class PortChangedHandler(private val portDelegate: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String): Unit { portDelegate.value = it }
}
