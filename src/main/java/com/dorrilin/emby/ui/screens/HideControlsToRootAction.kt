/*
 * Function object holding the chrome state and a root focus requester. Each invocation passes both
 * to hideControlsToRoot.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal class HideControlsToRootAction(
    private val chrome: PlayerChromeState,
    private val rootFocus: FocusRequester,
) : Function0<Unit> {
    override fun invoke() {
        hideControlsToRoot(chrome, rootFocus)
    }
}
