/*
 * Provides one shared function object that does nothing when invoked.
 */
package com.dorrilin.emby.ui.screens

internal object HomeScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
