/*
 * Enumerates three hero focus positions: NAV, PLAY and DETAILS.
 */
package com.dorrilin.emby.ui.screens

enum class HomeHeroFocusTarget {
    NAV,
    PLAY,
    DETAILS
}
