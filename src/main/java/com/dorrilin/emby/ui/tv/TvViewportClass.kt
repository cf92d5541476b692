/*
 * Four viewport size classes; declaration order fixes their ordinals and comparisons.
 */
package com.dorrilin.emby.ui.tv

enum class TvViewportClass {
    COMPACT,
    STANDARD,
    LARGE,
    XLARGE
}
