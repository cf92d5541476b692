/*
 * Wraps requestHeroFocus as a no-argument callable returning Boolean. It captures the resume
 * position, the restart, more and title focus requesters, the last hero anchor state, the page
 * scroll state and a coroutine scope, and passes them all through, so how the target is chosen is
 * decided entirely by requestHeroFocus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class HeroFocusRequest(
    private val resumeTicks: Long?,
    private val restartFocus: FocusRequester,
    private val moreFocus: FocusRequester,
    private val titleFocus: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val lastHeroAnchor: MutableState<String>,
    private val pageScrollState: ScrollState,
) : () -> Boolean {
    override fun invoke(): Boolean =
        requestHeroFocus(
            resumeTicks = resumeTicks,
            restartFocus = restartFocus,
            moreFocus = moreFocus,
            titleFocus = titleFocus,
            coroutineScope = coroutineScope,
            lastHeroAnchor = lastHeroAnchor,
            pageScrollState = pageScrollState,
        )
}
