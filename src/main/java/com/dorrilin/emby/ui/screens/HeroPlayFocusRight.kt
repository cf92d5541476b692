/*
 * Focus property that sends right navigation from the play action to the details action, leaving
 * the other directions unset.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class HeroPlayFocusRight(private val detailsFocusRequester: FocusRequester) :
    (FocusProperties) -> Unit {
    override fun invoke(p1: FocusProperties) {
        p1.right = detailsFocusRequester
    }
}
