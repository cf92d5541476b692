/*
 * Wraps requestHeroFocus as a () -> Boolean that carries both hero button requesters, the anchor
 * state, a coroutine scope and the page scroll state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

private class RequestHeroFocusAction(
    private val moreFocus: FocusRequester,
    private val primaryFocus: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val lastHeroAnchor: MutableState<String>,
    private val pageScrollState: ScrollState
) : () -> Boolean {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(): Boolean {
        // These arguments are positional, and moreFocus and primaryFocus share a type, so this
        // order must match the parameters of requestHeroFocus.
        return requestHeroFocus(
            moreFocus,
            primaryFocus,
            coroutineScope,
            lastHeroAnchor,
            pageScrollState
        )
    }
}
