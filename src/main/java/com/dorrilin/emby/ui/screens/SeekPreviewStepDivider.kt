/*
 * Returns a third of the value, truncated, so 7 gives 2.
 */
package com.dorrilin.emby.ui.screens

internal object SeekPreviewStepDivider : (Int) -> Int {
    override fun invoke(value: Int): Int = value / 3
}
