/*
 * Click handler that opens the captured view, passing its id and its name, or an empty string when
 * the name is null.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class HeroNavOpenView(private val onOpenView: (String, String) -> Unit, private val view: BaseItemDto) :
    () -> Unit {
    override fun invoke() {
        onOpenView(view.id, view.name.orEmpty())
    }
}
