/*
 * Row click handler that does nothing when invoked.
 */
package com.dorrilin.emby.ui.screens

private object NoOpRowClick : () -> Unit {
    override fun invoke() = Unit
}
