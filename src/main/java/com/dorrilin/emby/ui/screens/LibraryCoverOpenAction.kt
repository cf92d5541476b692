/*
 * Opens a library view when invoked, passing its id and its name, with a null name replaced by an
 * empty string.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

import kotlin.jvm.internal.Lambda

internal class LibraryCoverOpenAction(
    private val onOpenView: Function2<String, String, Unit>,
    private val view: BaseItemDto,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        onOpenView(view.id, view.name.orEmpty())
    }
}
