/*
 * Writes each new path text into its Compose state unchanged, without any validation.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class PathChangedHandler(private val pathDelegate: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String): Unit { pathDelegate.value = it }
}
