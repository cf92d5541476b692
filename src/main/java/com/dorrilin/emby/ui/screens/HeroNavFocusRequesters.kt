/*
 * Sets the left and right focus targets for the nav item at visiblePos, which indexes
 * navFocusRequesters.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class HeroNavFocusRequesters(
    private val visiblePos: Int,
    private val hasHeroActions: Boolean,
    private val detailsFocusRequester: FocusRequester,
    private val navFocusRequesters: List<FocusRequester>
) : (FocusProperties) -> Unit {
    override fun invoke(p: FocusProperties) {
        // Left of the first item goes to the details action only when hero actions exist;
        // otherwise it stays unset.
        if (visiblePos == 0 && hasHeroActions) p.left = detailsFocusRequester
        else if (visiblePos > 0) p.left = navFocusRequesters[visiblePos - 1]
        // The last item gets no right target. For example, with 3 requesters, positions 0 and 1
        // link right and position 2 does not.
        if (visiblePos < navFocusRequesters.lastIndex) {
            p.right = navFocusRequesters[visiblePos + 1]
        }
    }
}
