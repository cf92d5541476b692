/*
 * Click callback that launches an animated scroll of the page back to offset 0 in the given scope
 * and returns without waiting for the animation to finish.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PersonDetailsScrollClick(
    private val coroutineScope: CoroutineScope,
    private val pageScrollState: ScrollState,
) : () -> Unit {
        override fun invoke() {
            coroutineScope.launch { pageScrollState.animateScrollTo(0) }
        }
}
