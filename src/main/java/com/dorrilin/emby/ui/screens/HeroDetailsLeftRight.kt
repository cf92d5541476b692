/*
 * Focus rules for the details action: left always goes to the play action, and right goes to the
 * first nav item only when one exists.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class HeroDetailsLeftRight(private val playFocusRequester: FocusRequester, private val navFocusRequesters: List<FocusRequester>) :
    (FocusProperties) -> Unit {
    override fun invoke(p1: FocusProperties) {
        p1.left = playFocusRequester
        // With an empty list, right stays unset and the default focus search decides.
        if (navFocusRequesters.isNotEmpty()) {
            p1.right = navFocusRequesters[0]
        }
    }
}
