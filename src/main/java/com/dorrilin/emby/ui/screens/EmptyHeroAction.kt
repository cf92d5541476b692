/*
 * A shared no-op callback; invoking it does nothing at all.
 */
package com.dorrilin.emby.ui.screens

private object EmptyHeroAction : () -> Unit {
    override fun invoke() {}
}
