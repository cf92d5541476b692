/*
 * Writes a chosen tab index into shared Compose state, so anything reading activeTabIndex
 * recomposes with the new tab.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class ActiveTabIndexSetter(
    private val activeTabIndex: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activeTabIndex.value = index
    }
}
