/*
 * Builds the composable content for the info button on the person details page. The button
 * registers moreFocus, so other code can move focus onto it. Its preview key events go to a
 * handler built from the scope and worksFocus, and focus changes go to a listener over
 * lastHeroAnchor. A click scrolls the page through a handler built from the page scroll state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

internal fun PersonDetailsDemoActionBar(
    moreFocus: FocusRequester,
    lastHeroAnchor: MutableState<String>,
    coroutineScope: CoroutineScope,
    worksFocus: FocusRequester,
    pageScrollState: ScrollState,
): @Composable () -> Unit = {
    DetailUtilityButton(
        icon = Icons.Filled.Info,
        modifier = Modifier
            .focusRequester(moreFocus)
            .onPreviewKeyEvent(
                PersonDetailsMoreKeyHandler(coroutineScope, worksFocus),
            )
            // Remembers this button as the hero anchor when it gains focus.
            .onFocusChanged(
                remember(lastHeroAnchor) {
                    // Keying remember on lastHeroAnchor keeps one listener across recompositions
                    // and creates a new one only when a different state object is passed in.
                    PersonDetailsMoreFocusListener(lastHeroAnchor)
                },
            ),
        onClick = PersonDetailsScrollClick(coroutineScope, pageScrollState),
    )
}
