/*
 * A string callback that discards whatever text it is given.
 */
package com.dorrilin.emby.player

internal object IgnoreString : (String) -> Unit {
    override fun invoke(text: String) {
    }
}
