/*
 * Resolves a library card's FocusRequester by view id, both as a plain function and as a (String)
 * -> FocusRequester? object bound to one map; an id with no map entry yields null.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal class LibraryCardFocusLookup(
    private val libraryCardFocusByViewId: Map<String, FocusRequester>
) : (String) -> FocusRequester? {
    override fun invoke(viewId: String): FocusRequester? {
        return libraryCardFocusRequester(libraryCardFocusByViewId, viewId)
    }
}

internal fun libraryCardFocusRequester(
    libraryCardFocusByViewId: Map<String, FocusRequester>,
    viewId: String
): FocusRequester? = libraryCardFocusByViewId[viewId]
