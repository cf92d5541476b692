/*
 * Wraps requestHeroFocus in a no-argument lambda that captures both focus requesters, the scope,
 * the last hero anchor state and the page scroll state. The lambda returns whatever Boolean that
 * call returns.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal fun PersonDetailsRequestHeroFocus(
    moreFocus: FocusRequester,
    primaryFocus: FocusRequester,
    coroutineScope: CoroutineScope,
    lastHeroAnchor: MutableState<String>,
    pageScrollState: ScrollState,
): () -> Boolean = {
    requestHeroFocus(
        moreFocus,
        primaryFocus,
        coroutineScope,
        lastHeroAnchor,
        pageScrollState,
    )
}
