/*
 * A no-op callback object: invoking it reads and changes no state.
 */
package com.dorrilin.emby.ui.screens

internal object CacheStepSliderLambda2 : () -> Unit {
    override fun invoke() {}
}
