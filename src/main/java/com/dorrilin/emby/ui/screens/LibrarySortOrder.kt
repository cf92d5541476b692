/*
 * Sort directions, each pairing a Chinese display label with its API value.
 */
package com.dorrilin.emby.ui.screens

enum class LibrarySortOrder(val label: String, val apiValue: String) {
    ASC("正序", "Ascending"),
    DESC("倒序", "Descending")
}
