/*
 * Derives a view row's lazy-list key from the view id alone.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private fun viewRowKey(index: Int, view: BaseItemDto): Any {
    return "viewRow_${view.id}"
}
