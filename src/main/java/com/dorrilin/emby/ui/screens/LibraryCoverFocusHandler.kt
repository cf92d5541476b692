/*
 * Runs on a library cover's focus change: when it has focus, it marks the cover's index as
 * selected and then passes the view's id to the focus listener, if one was given.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusState

import com.dorrilin.emby.emby.BaseItemDto

import kotlin.jvm.internal.Lambda

internal class LibraryCoverFocusHandler(
    private val onSelectView: Function2<Int, Boolean, Unit>,
    private val idx: Int,
    private val onItemFocused: Function1<String, Unit>?,
    private val view: BaseItemDto,
) : Lambda<Unit>(1), Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        if (it.hasFocus) {
            onSelectView(idx, true)
            onItemFocused?.invoke(view.id)
        }
    }
}
