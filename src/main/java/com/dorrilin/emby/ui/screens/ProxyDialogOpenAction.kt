/*
 * Click callback that sets the shared dialog flag to true so the proxy dialog shows.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class ProxyDialogOpenAction(
    private val showProxyDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showProxyDialog.value = true
    }
}
