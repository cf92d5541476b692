package com.dorrilin.emby.ui.screens

/**
 * This is private to its file, unlike the public HeroActionAnchor.
 */
private enum class EpisodeHeroAnchor {
    PRIMARY,
    SECONDARY
}
