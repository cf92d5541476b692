/*
 * Writes each new host text into its Compose state unchanged, without trimming or validation.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class HostChangedHandler(private val hostDelegate: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String): Unit { hostDelegate.value = it }
}
