/*
 * Calls onSeekBy with a fixed -10,000, the negative of SeekForwardAction's step.
 */
package com.dorrilin.emby.ui.screens

import kotlin.jvm.internal.Lambda

internal class SeekBackwardAction(
    private val onSeekBy: (Long) -> Unit,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        onSeekBy(-10_000L)
    }
}
