/*
 * Sort choices, each pairing a Chinese display label with its API sort value.
 */
package com.dorrilin.emby.ui.screens

enum class LibrarySortField(val label: String, val apiValue: String) {
    NAME("名称", "SortName"),
    PREMIERE("发行日期", "PremiereDate"),
    ADDED("入库日期", "DateCreated")
}
