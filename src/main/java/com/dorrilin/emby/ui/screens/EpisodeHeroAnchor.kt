/*
 * Two-value enum, PRIMARY or SECONDARY, visible only within this module.
 */
package com.dorrilin.emby.ui.screens

internal enum class EpisodeHeroAnchor {
    PRIMARY,
    SECONDARY
}
