/*
 * Integer-divides a value by three and truncates, so 10 gives 3.
 */
package com.dorrilin.emby.ui.screens

internal object QuickSeekStepDivider : (Int) -> Int {
    override fun invoke(value: Int): Int = value / 3
}
