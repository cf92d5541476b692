/*
 * Sealed set of home-screen spots focus can return to: three fixed singletons, or a library or
 * content row keyed by its view id.
 */
package com.dorrilin.emby.ui.screens

sealed interface HomeFocusRestoreTarget {
    data object HeroPlay : HomeFocusRestoreTarget
    data object HeroDetails : HomeFocusRestoreTarget
    data object ResumeRow : HomeFocusRestoreTarget
    data class LibraryRow(val viewId: String) : HomeFocusRestoreTarget
    data class ContentRow(val viewId: String) : HomeFocusRestoreTarget
}
