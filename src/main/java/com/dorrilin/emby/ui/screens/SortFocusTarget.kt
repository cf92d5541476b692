/*
 * Lists two sort focus targets, FIELD and ORDER, with no behavior.
 */
package com.dorrilin.emby.ui.screens

enum class SortFocusTarget {
    FIELD,
    ORDER
}
