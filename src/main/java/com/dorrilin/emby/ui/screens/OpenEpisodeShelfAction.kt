/*
 * Wraps a call to openEpisodeShelf as a no-argument action, with the availability flag and both
 * callbacks fixed at construction.
 */
package com.dorrilin.emby.ui.screens

import kotlin.jvm.internal.Lambda

internal class OpenEpisodeShelfAction(
    private val episodesAvailable: Boolean,
    private val onUserInteraction: () -> Unit,
    private val onShowEpisodeShelfChange: (Boolean) -> Unit,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        openEpisodeShelf(
            episodesAvailable,
            onUserInteraction,
            onShowEpisodeShelfChange,
        )
    }
}
