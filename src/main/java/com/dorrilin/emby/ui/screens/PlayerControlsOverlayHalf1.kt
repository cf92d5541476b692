/*
 * Halves an Int with integer division, truncating toward zero: 7 gives 3, -7 gives -3.
 */
package com.dorrilin.emby.ui.screens

import kotlin.jvm.internal.Lambda

internal object PlayerControlsOverlayHalf1 : Lambda<Int>(1), (Int) -> Int {
    override fun invoke(value: Int): Int {
        return (value / 2)
    }
}
