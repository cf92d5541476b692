/*
 * Stores the id of the input field that just became active into the shared Compose state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class ActiveFieldChangedHandler(
    private val activeInputFieldIdDelegate: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(fid: String): Unit {
        activeInputFieldIdDelegate.value = fid
    }
}
