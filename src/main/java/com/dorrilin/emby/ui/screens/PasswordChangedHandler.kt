/*
 * Writes each new password text straight into its Compose state, without trimming or validation.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordChangedHandler(private val passwordDelegate: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String): Unit { passwordDelegate.value = it }
}
