/*
 * A no-argument callback object whose invocation has no effect at all.
 */
package com.dorrilin.emby.player

internal object EmptyAction4 : () -> Unit {
    override fun invoke() {
    }
}
