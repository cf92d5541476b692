/*
 * A no-op focus callback that discards whatever id it receives.
 */
package com.dorrilin.emby.ui.screens

private object FocusedIdIgnorer9 : (String) -> Unit {
    override fun invoke(ignored: String) = Unit
}
